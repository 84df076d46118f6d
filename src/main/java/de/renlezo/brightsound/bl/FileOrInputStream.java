/*
 * Holds either a File or an InputStream for an import, both fixed at construction and never
 * checked, so the reader must test which of the two is set.
 */
package de.renlezo.brightsound.bl;

import java.io.File;
import java.io.InputStream;

/**
 * The source of an import: a file, which can be read more than once, or else a stream.
 */
public class FileOrInputStream {

    private final File file;
    private final InputStream inputStream;

    public FileOrInputStream(File file, InputStream inputStream) {
        this.file = file;
        this.inputStream = inputStream;
    }

    public File getFile() {
        return file;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
