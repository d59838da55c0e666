/*
 * Turns markdown into an HTML fragment, one trimmed line at a time. convertToHtml sorts each line
 * into blank, rule, heading, list item or plain text. It gathers runs of plain lines in one
 * paragraph buffer and flushes that buffer through appendParagraph when another kind of line
 * arrives. It also tracks the list that is open, so a run of items of one kind shares one ul or ol
 * element. All text passes through formatInline, which escapes it before it inserts its own tags,
 * so those tags are never escaped.
 */
package com.peltanor.loadcompare.ui.ai;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the markdown of AI analysis texts to HTML.
 * 
 * <p>Supported: headings (# to ######), bullet lists (-, * or +), numbered lists (1.),
 * horizontal rules (---, *** or ___), paragraphs separated by blank lines, bold (**text** or
 * __text__), italic (*text* or _text_) and inline code (`code`). The characters &amp;, &lt;,
 * &gt; and &quot; of the text are escaped.</p>
 */
public class SimpleMarkdownConverter {
    
    /**
     * The block patterns match trimmed lines. A heading needs whitespace after the hashes, so
     * "#Title" and "####### x" (seven hashes) stay plain text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    private static final Pattern RULE = Pattern.compile("^(-{3,}|\\*{3,}|_{3,})$");
    /**
     * Trimming removes the space after a lone marker, so a line "- " becomes "-" and is read as
     * plain text, not as an empty item.
     */
    private static final Pattern BULLET_ITEM = Pattern.compile("^[-*+]\\s+(.*)$");
    private static final Pattern NUMBERED_ITEM = Pattern.compile("^\\d+\\.\\s+(.*)$");
    
    private static final Pattern CODE = Pattern.compile("`([^`]+)`");
    private static final Pattern BOLD_STARS = Pattern.compile("\\*\\*(.+?)\\*\\*");
    /**
     * The lookarounds stop underscores inside words from counting as markers, so my_var_name stays
     * as it is.
     */
    private static final Pattern BOLD_UNDERSCORES = Pattern.compile("(?<!\\w)__(.+?)__(?!\\w)");
    private static final Pattern ITALIC_STAR = Pattern.compile("\\*(.+?)\\*");
    private static final Pattern ITALIC_UNDERSCORE = Pattern.compile("(?<!\\w)_(.+?)_(?!\\w)");
    
    private SimpleMarkdownConverter() {
        // Utility class
    }
    
    /**
     * Convert markdown text to an HTML fragment.
     * 
     * @param markdown the markdown text (may be null)
     * @return the HTML, or an empty string for null or empty input
     */
    public static String convertToHtml(String markdown) {
        if (markdown == null || markdown.isEmpty()) {
            return "";
        }
        
        StringBuilder html = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        String openList = null; // "ul", "ol" or null
        // Only rules, headings and list items reset this flag; blank lines do not. So "a", blank,
        // "b" gives <p>a</p>, <br>, <p>b</p>.
        boolean lastBlockWasParagraph = false;
        
        // The split handles both \n and \r\n endings. String.split drops trailing empty strings,
        // so final blank lines produce nothing.
        for (String rawLine : markdown.split("\\r?\\n")) {
            String line = rawLine.trim();
            Matcher heading = HEADING.matcher(line);
            Matcher bullet = BULLET_ITEM.matcher(line);
            Matcher numbered = NUMBERED_ITEM.matcher(line);
            
            // Any line other than plain text ends the paragraph being collected
            boolean rule = RULE.matcher(line).matches();
            boolean plainText = !line.isEmpty() && !rule && !heading.matches()
                && !bullet.matches() && !numbered.matches();
            // The paragraph is flushed before the current line is written, so the paragraph's text
            // comes before the heading, item or rule that ended it.
            if (!plainText && paragraph.length() > 0) {
                lastBlockWasParagraph = appendParagraph(html, paragraph, lastBlockWasParagraph);
            }
            
            String listType = bullet.matches() ? "ul" : numbered.matches() ? "ol" : null;
            // This runs before the blank-line skip, so a blank line closes an open list. Two
            // bullet runs separated by a blank line become two ul elements, and a numbered item
            // after a bullet closes the ul and opens an ol.
            if (openList != null && !openList.equals(listType)) {
                html.append("</").append(openList).append(">\n");
                openList = null;
            }
            
            if (line.isEmpty()) {
                continue;
            }
            
            if (rule) {
                html.append("<hr>\n");
                lastBlockWasParagraph = false;
            } else if (heading.matches()) {
                int level = heading.group(1).length();
                html.append("<h").append(level).append(">").append(formatInline(heading.group(2)))
                    .append("</h").append(level).append(">\n");
                lastBlockWasParagraph = false;
            } else if (listType != null) {
                if (openList == null) {
                    html.append("<").append(listType).append(">\n");
                    openList = listType;
                }
                // The matcher that decided listType holds the item text in group 1.
                String item = "ul".equals(listType) ? bullet.group(1) : numbered.group(1);
                html.append("<li>").append(formatInline(item)).append("</li>\n");
                lastBlockWasParagraph = false;
            } else {
                // Wrapped lines are joined with one space, so they form a single paragraph.
                if (paragraph.length() > 0) {
                    paragraph.append(' ');
                }
                paragraph.append(line);
            }
        }
        
        // Text at the end of the input has no following line to flush it. The returned flag is no
        // longer needed here.
        if (paragraph.length() > 0) {
            appendParagraph(html, paragraph, lastBlockWasParagraph);
        }
        if (openList != null) {
            html.append("</").append(openList).append(">\n");
        }
        
        return html.toString();
    }
    
    /**
     * Writes the collected paragraph and empties the buffer. Two paragraphs in a row are
     * separated by a line break.
     * 
     * @return true, the last block written is now a paragraph
     */
    private static boolean appendParagraph(StringBuilder html, StringBuilder paragraph,
            boolean lastBlockWasParagraph) {
        if (lastBlockWasParagraph) {
            html.append("<br>\n");
        }
        html.append("<p>").append(formatInline(paragraph.toString())).append("</p>\n");
        paragraph.setLength(0);
        return true;
    }
    
    /**
     * Escapes the text and converts inline code, bold and italic. Text inside backticks is only
     * escaped.
     */
    private static String formatInline(String text) {
        // The text is cut around backtick spans. For "use `a*b*c` here", the code part is only
        // escaped, so its asterisks stay literal. Emphasis is matched per segment, so a marker
        // pair cannot span a code span.
        StringBuilder result = new StringBuilder();
        Matcher code = CODE.matcher(text);
        int last = 0;
        while (code.find()) {
            result.append(formatEmphasis(escapeHtml(text.substring(last, code.start()))));
            result.append("<code>").append(escapeHtml(code.group(1))).append("</code>");
            last = code.end();
        }
        result.append(formatEmphasis(escapeHtml(text.substring(last))));
        return result.toString();
    }
    
    /**
     * Bold is converted before italic, so doubled markers become bold and single ones italic.
     */
    private static String formatEmphasis(String text) {
        String result = BOLD_STARS.matcher(text).replaceAll("<strong>$1</strong>");
        result = BOLD_UNDERSCORES.matcher(result).replaceAll("<strong>$1</strong>");
        result = ITALIC_STAR.matcher(result).replaceAll("<em>$1</em>");
        result = ITALIC_UNDERSCORE.matcher(result).replaceAll("<em>$1</em>");
        return result;
    }
    
    private static String escapeHtml(String text) {
        // & is replaced first. Otherwise the & of the entities added for < > " would be escaped
        // again, turning < into &amp;lt;.
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
