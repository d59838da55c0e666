package com.peltanor.loadcompare.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;

/**
 * Abstract base class for report resources that can be streamed to clients.
 * 
 * This class produces streaming responses without loading the to-be-written
 * doc into a temporary memory buffer or file.
 * It provides an abstract method to produce an output stream and a default 
 * implementation to consume it via pipes.
 * 
 * Subclasses must implement the writeContent method to generate the actual content.
 */
public abstract class ReportDispatchResult {

    /**
     * Gets the content type for this resource.
     * For text-based content, includes charset information.
     * 
     * @return The content type string
     */
    public String getContentType() {
        // Only text/ types get a charset suffix, e.g. "text/html" becomes "text/html;
        // charset=UTF-8". Binary types and null pass through unchanged.
        String mimeType = getMimeType();
        if (mimeType != null && mimeType.startsWith("text/")) {
            return mimeType + "; charset=UTF-8";
        }
        return mimeType;
    }

    /**
     * Returns the mime type (without charset information) of the result returned by {@link #writeContent}.
     *
     * @return the mime type (e.g. "text/html" or "image/gif")
     */
    public abstract String getMimeType();

    /**
     * The symbolic name for this result. This name is just used in debugging and logging.
     *
     * @return the name of this result.
     */
    public abstract String getName();

    /**
     * Returns an input stream which produces the data for this result.
     * This pattern avoids the inefficiency of loading all the data into a temporary
     * memory buffer or file.
     *
     * @param executorService The thread pool to be used by the pipe
     * @return an input stream which produces the data for this result.
     * @throws IOException if an IO problem with streams or pipes occurs
     */
    public InputStream getInputStream(ExecutorService executorService) throws IOException {
        PipedOutputStream pipedOut = new PipedOutputStream();
        // The pipe is connected before the writer task starts, so writes never hit an unconnected
        // pipe.
        PipedInputStream pipedIn = new PipedInputStream(pipedOut);

        // The writer must run on another thread. When the pipe's buffer fills, the writer blocks
        // until the reader drains it, so writing on the reading thread can deadlock. The executor
        // needs a free thread, or the reader waits.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeContent(pipedOut);
                }
                catch (Exception e) {
                    // Failures are only printed; the reader sees the data written so far, followed
                    // by end of stream.
                    e.printStackTrace();
                }
                finally {
                    try {
                        // Closing in finally, even after a failure, gives the reader end of stream
                        // instead of an indefinite wait.
                        pipedOut.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return pipedIn;
    }

    /**
     * Writes the results data to the stream handed in as a parameter.
     * The implementation closes the stream only if it wants to signal eof to
     * a client that is waiting on the other end.
     *
     * @param out the stream
     * @throws Exception in case of any problems (and the caller will log a
     *                   {@link Exception#printStackTrace} to mark the action's failure, no need duplicate similar logging).
     */
    public abstract void writeContent(OutputStream out) throws Exception;
}
