/*
 * A plain holder for one file or folder row, filled by the code that lists a folder and read by
 * the list and diff code; getFileType is the only method that computes anything. Gson skips
 * transient fields by default, so the icon never reaches the cache and is null on every rebuilt
 * row until it is set again.
 */
package com.prirorio.xfiles.Utils;

import android.graphics.drawable.Drawable;

/**
 * One file row. Gson stores and rebuilds it for the caches, so the icon is transient.
 */
public class FileMetadataEntity {
    private String fileName;
    private String path;
    private long size;
    /**
     * In the shown code all three dates come from File.lastModified, so they are milliseconds
     * since the epoch.
     */
    private long modificationDate;
    private long creationDate;
    private long accessDate;
    private boolean directory;
    private String fileExtension;
    private boolean loading;
    private transient Drawable icon;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getAccessDate() {
        return accessDate;
    }

    public void setAccessDate(long accessDate) {
        this.accessDate = accessDate;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    // "Folder" for directories, otherwise the extension of the name ("File" when it has none).
    public String getFileType() {
        if (directory) {
            return "Folder";
        }
        // A dot at index 0, as in .hidden, does not count as an extension, so such names give
        // File. Only the last dot counts: notes.txt gives TXT file and archive.tar.gz gives GZ
        // file.
        int lastDotIndex = fileName.lastIndexOf('.');
        return lastDotIndex > 0 ? fileName.substring(lastDotIndex + 1).toUpperCase() + " file" : "File";
    }
}
