/*
 * Callback contract reporting a new selection count or a newly entered directory path.
 */
package com.prirorio.xfiles.interfaces;

public interface OnDirectoryChangeListener {
    void onSelectionChanged(int selectedCount);

    void onDirectoryChanged(String path);
}
