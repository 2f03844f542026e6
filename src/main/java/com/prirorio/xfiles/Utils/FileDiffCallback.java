/*
 * Tells DiffUtil how two snapshots of file rows line up, so an adapter can update only the rows
 * that moved, appeared, vanished or changed.
 */
package com.prirorio.xfiles.Utils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * Rows are the same item when they have the same path, and unchanged when name, size, date and
 * kind match.
 */
public class FileDiffCallback extends DiffUtil.Callback {
    private final List<FileMetadataEntity> oldList;
    private final List<FileMetadataEntity> newList;

    public FileDiffCallback(List<FileMetadataEntity> oldList, List<FileMetadataEntity> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Objects.equals lets two rows with a null path match each other instead of throwing.
        return Objects.equals(oldList.get(oldItemPosition).getPath(), newList.get(newItemPosition).getPath());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        FileMetadataEntity oldItem = oldList.get(oldItemPosition);
        FileMetadataEntity newItem = newList.get(newItemPosition);
        // Only name, size, modification date and kind are compared, so a change limited to another
        // field, such as the loading flag or the icon, does not mark the row as changed.
        return Objects.equals(oldItem.getFileName(), newItem.getFileName())
                && oldItem.getSize() == newItem.getSize()
                && oldItem.getModificationDate() == newItem.getModificationDate()
                && oldItem.isDirectory() == newItem.isDirectory();
    }
}
