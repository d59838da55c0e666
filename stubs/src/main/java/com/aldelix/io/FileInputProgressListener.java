// Stand-in for the load-testing host API, written from this project's calls.
package com.aldelix.io;

/**
 * Listener for the progress of reading a file. The project only passes null for it.
 */
public interface FileInputProgressListener {
}
