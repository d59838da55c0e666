/*
 * Specifies, through the static convertToHtml entry point, the HTML that SimpleMarkdownConverter
 * must produce for a subset of markdown: headers, bullet and numbered lists, bold, italic, inline
 * code, horizontal rules, paragraphs and escaping of HTML special characters. Most assertions use
 * contains rather than equality, so the surrounding markup and whitespace may change without
 * breaking them; only the null and empty cases fix the whole output. The final test feeds in a
 * document shaped like the mock service's report to check that the block and inline rules work
 * together.
 */
package com.peltanor.loadcompare.ui.ai;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for {@link SimpleMarkdownConverter}.
 */
public class SimpleMarkdownConverterTest 
{
    @Test
    public void testNullInput() 
    {
        // A null input must give an empty string rather than an exception.
        String result = SimpleMarkdownConverter.convertToHtml(null);
        Assert.assertEquals("Null input should return empty string", "", result);
    }
    
    @Test
    public void testEmptyInput() 
    {
        String result = SimpleMarkdownConverter.convertToHtml("");
        Assert.assertEquals("Empty input should return empty string", "", result);
    }
    
    @Test
    public void testHeaders() 
    {
        // Each header level is converted on its own, and the marker together with the space after
        // it must be dropped, so "# Header 1" yields exactly "<h1>Header 1</h1>".
        String h1 = SimpleMarkdownConverter.convertToHtml("# Header 1");
        Assert.assertTrue("Should convert # to <h1>", h1.contains("<h1>Header 1</h1>"));
        
        String h2 = SimpleMarkdownConverter.convertToHtml("## Header 2");
        Assert.assertTrue("Should convert ## to <h2>", h2.contains("<h2>Header 2</h2>"));
        
        String h3 = SimpleMarkdownConverter.convertToHtml("### Header 3");
        Assert.assertTrue("Should convert ### to <h3>", h3.contains("<h3>Header 3</h3>"));
    }
    
    @Test
    public void testBulletLists() 
    {
        // Three consecutive "- " lines must be wrapped in opening and closing ul tags, and each
        // item must become an li with its marker removed.
        String markdown = "- Item 1\n- Item 2\n- Item 3";
        String html = SimpleMarkdownConverter.convertToHtml(markdown);
        
        Assert.assertTrue("Should start unordered list", html.contains("<ul>"));
        Assert.assertTrue("Should end unordered list", html.contains("</ul>"));
        Assert.assertTrue("Should contain list items", html.contains("<li>Item 1</li>"));
        Assert.assertTrue("Should contain list items", html.contains("<li>Item 2</li>"));
        Assert.assertTrue("Should contain list items", html.contains("<li>Item 3</li>"));
    }
    
    @Test
    public void testNumberedLists() 
    {
        // The numbers and dots must be dropped, so "1. First" becomes "<li>First</li>" inside an
        // ol.
        String markdown = "1. First\n2. Second\n3. Third";
        String html = SimpleMarkdownConverter.convertToHtml(markdown);
        
        Assert.assertTrue("Should start ordered list", html.contains("<ol>"));
        Assert.assertTrue("Should end ordered list", html.contains("</ol>"));
        Assert.assertTrue("Should contain list items", html.contains("<li>First</li>"));
        Assert.assertTrue("Should contain list items", html.contains("<li>Second</li>"));
        Assert.assertTrue("Should contain list items", html.contains("<li>Third</li>"));
    }
    
    @Test
    public void testBoldText() 
    {
        // Both the double-asterisk and the double-underscore markers map to strong, and the text
        // around them stays in place.
        String bold1 = SimpleMarkdownConverter.convertToHtml("This is **bold** text");
        Assert.assertTrue("Should convert ** to <strong>", bold1.contains("This is <strong>bold</strong> text"));
        
        String bold2 = SimpleMarkdownConverter.convertToHtml("This is __bold__ text");
        Assert.assertTrue("Should convert __ to <strong>", bold2.contains("This is <strong>bold</strong> text"));
    }
    
    @Test
    public void testItalicText() 
    {
        // Single asterisks and single underscores both map to em.
        String italic1 = SimpleMarkdownConverter.convertToHtml("This is *italic* text");
        Assert.assertTrue("Should convert * to <em>", italic1.contains("This is <em>italic</em> text"));
        
        String italic2 = SimpleMarkdownConverter.convertToHtml("This is _italic_ text");
        Assert.assertTrue("Should convert _ to <em>", italic2.contains("This is <em>italic</em> text"));
    }
    
    @Test
    public void testInlineCode() 
    {
        String code = SimpleMarkdownConverter.convertToHtml("Use `code` for inline code");
        Assert.assertTrue("Should convert backticks to <code>", 
                         code.contains("Use <code>code</code> for inline code"));
    }
    
    @Test
    public void testHorizontalRule() 
    {
        // A line of only "---" or only "***" must give hr, so the "***" case must not be read as
        // bold or italic markers.
        String hr1 = SimpleMarkdownConverter.convertToHtml("---");
        Assert.assertTrue("Should convert --- to <hr>", hr1.contains("<hr>"));
        
        String hr2 = SimpleMarkdownConverter.convertToHtml("***");
        Assert.assertTrue("Should convert *** to <hr>", hr2.contains("<hr>"));
    }
    
    @Test
    public void testParagraphs() 
    {
        // The blank line splits the input into two p elements, and the test also requires a br
        // somewhere in the output.
        String markdown = "This is a paragraph\n\nThis is another paragraph";
        String html = SimpleMarkdownConverter.convertToHtml(markdown);
        
        Assert.assertTrue("Should wrap text in <p> tags", html.contains("<p>This is a paragraph</p>"));
        Assert.assertTrue("Should wrap text in <p> tags", html.contains("<p>This is another paragraph</p>"));
        Assert.assertTrue("Should add line break between paragraphs", html.contains("<br>"));
    }
    
    @Test
    public void testHtmlEscaping() 
    {
        // All four characters <, >, & and " must appear as entities, so the literal "<html>"
        // cannot pass through as a tag.
        String markdown = "This has <html> & \"special\" characters";
        String html = SimpleMarkdownConverter.convertToHtml(markdown);
        
        Assert.assertTrue("Should escape < character", html.contains("&lt;"));
        Assert.assertTrue("Should escape > character", html.contains("&gt;"));
        Assert.assertTrue("Should escape & character", html.contains("&amp;"));
        Assert.assertTrue("Should escape \" character", html.contains("&quot;"));
    }
    
    @Test
    public void testComplexMarkdown() 
    {
        // The input mixes blocks separated by blank lines, inline code inside list items, bold
        // text containing a percent sign, and an italic line after a rule.
        String markdown = 
            "# Performance Report\n\n" +
            "## Summary\n" +
            "The test showed **good** performance with *acceptable* response times.\n\n" +
            "### Key Metrics\n" +
            "- Total Hits: `50,000`\n" +
            "- Error Rate: **0.5%**\n\n" +
            "### Recommendations\n" +
            "1. Optimize database queries\n" +
            "2. Increase cache size\n" +
            "3. Review connection pool settings\n\n" +
            "---\n" +
            "*Generated automatically*\n";
        
        String html = SimpleMarkdownConverter.convertToHtml(markdown);
        
        Assert.assertTrue("Should contain H1", html.contains("<h1>Performance Report</h1>"));
        Assert.assertTrue("Should contain H2", html.contains("<h2>Summary</h2>"));
        Assert.assertTrue("Should contain H3", html.contains("<h3>Key Metrics</h3>"));
        Assert.assertTrue("Should contain bold text", html.contains("<strong>good</strong>"));
        Assert.assertTrue("Should contain italic text", html.contains("<em>acceptable</em>"));
        // The comma in "50,000" must survive inside the code element.
        Assert.assertTrue("Should contain code", html.contains("<code>50,000</code>"));
        Assert.assertTrue("Should contain unordered list", html.contains("<ul>"));
        Assert.assertTrue("Should contain ordered list", html.contains("<ol>"));
        Assert.assertTrue("Should contain horizontal rule", html.contains("<hr>"));
    }
}
