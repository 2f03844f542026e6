/*
 * Holds one file's name, size, status text and percent for a progress dialog; only the status and
 * the progress change after construction.
 */
package com.prirorio.xfiles.Utils;

import java.util.Locale;

/**
 * One row of the progress dialog. progress runs from 0 to 100.
 */
public class FileProgressItem {
    private final String fileName;
    private String status;
    private final long fileSize;
    private int progress;

    public FileProgressItem(String fileName, String status, long fileSize) {
        this.fileName = fileName;
        this.status = status;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getFormattedFileSize() {
        if (fileSize < 1024) return fileSize + " B";
        // The integer part of the base-1024 logarithm picks the unit. For 1536 bytes exp is 1, so
        // 1536 / 1024 prints as 1.5 KB; 1023 bytes is handled above as 1023 B. Locale.US keeps the
        // decimal separator a dot.
        int exp = (int) (Math.log(fileSize) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", fileSize / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }
}
