/*
 * Fills one row per FileProgressItem with its name, status, formatted size and a progress bar with
 * a percentage label. Rows are reused through convertView, and every field is rewritten on each
 * call so a reused row shows no stale values.
 */
package com.prirorio.xfiles.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prirorio.xfiles.R;
import com.prirorio.xfiles.Utils.FileProgressItem;

import java.util.List;

public class FileProgressAdapter extends ArrayAdapter<FileProgressItem> {

    public FileProgressAdapter(Context context, List<FileProgressItem> fileProgressList) {
        // Passes 0 as the layout resource because getView inflates its own layout instead of
        // relying on ArrayAdapter's default text row.
        super(context, 0, fileProgressList);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when the list offers no view to recycle; attachToRoot is false because
            // the list view attaches the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_progress_item, parent, false);
        }

        // Get progress item for the current position
        FileProgressItem item = getItem(position);

        // Find views in the layout
        TextView tvFileName = convertView.findViewById(R.id.tvFileName);
        TextView tvFileStatus = convertView.findViewById(R.id.tvFileStatus);
        TextView tvFileSize = convertView.findViewById(R.id.tvFileSize);
        ProgressBar progressBar = convertView.findViewById(R.id.progressBar);
        TextView tvProgressPercent = convertView.findViewById(R.id.tvProgressPercent);

        // Set values based on the item properties
        tvFileName.setText(item.getFileName());
        tvFileStatus.setText(item.getStatus());
        tvFileSize.setText(item.getFormattedFileSize());
        // ProgressBar clamps the value to its range, while the label on the next line prints the
        // raw number, so a value outside the range makes the bar and the text disagree.
        progressBar.setProgress(item.getProgress());
        tvProgressPercent.setText(item.getProgress() + "%");

        return convertView;
    }
}
