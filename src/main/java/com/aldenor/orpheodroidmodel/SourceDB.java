/*
 * An immutable record of one downloaded source, rebuilt by the file persistence from its saved
 * properties, with the URI as its key.
 */
package com.aldenor.orpheodroidmodel;

/** The record of a downloaded source: its URI and where its file lies. */
public class SourceDB {

    private final String uri;
    private final String fileName;
    private final String filePath;
    /**
     * The byte count as saved, or 0 when the record lacked it.
     */
    private final long filesize;

    public SourceDB(String uri, String fileName, String filePath, long filesize) {
        this.uri = uri;
        this.fileName = fileName;
        this.filePath = filePath;
        this.filesize = filesize;
    }

    public String getUri() {
        return uri;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFilesize() {
        return filesize;
    }
}
