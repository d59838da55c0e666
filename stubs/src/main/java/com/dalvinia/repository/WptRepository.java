// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;

import java.io.File;
import java.io.IOException;

/**
 * A repository stored in a .wpt file, in the stand-in's text format (see WptFileReader).
 */
public class WptRepository extends Repository {

    private WptRepository(File file) {
        super(file);
    }

    /**
     * Reads a repository file.
     *
     * @param listener not used; the file is read at once
     * @return the open repository
     * @throws IOException if the file is missing, unreadable or not in the stand-in's format
     */
    public static WptRepository openExistingRepository(File file, FileInputProgressListener listener)
            throws IOException {
        WptRepository repository = new WptRepository(file);
        new WptFileReader(repository, file).read();
        return repository;
    }
}
