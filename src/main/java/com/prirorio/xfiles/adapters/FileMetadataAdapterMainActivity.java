/*
 * Binds a list of file metadata entries to grid cells, each showing a shortened name, size, date
 * and either an image or video thumbnail or a generic icon. Entries whose names start with a dot
 * are hidden unless the "show_hidden_files" default preference is on. A tap on a cell does one of
 * two things: it toggles the file in selectedFiles while a selection is active, or it opens a
 * viewer activity chosen from the file extension. The bind code and the click lambdas share the
 * adapter's list, selection and copiedFile fields, and the update methods refill the list the
 * adapter was built with.
 */
package com.prirorio.xfiles.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.prirorio.xfiles.ImageViewerActivity;
import com.prirorio.xfiles.PdfViewerActivity;
import com.prirorio.xfiles.R;
import com.prirorio.xfiles.Utils.FileMetadataEntity;
import com.prirorio.xfiles.VideoPlayerActivity;
import com.prirorio.xfiles.interfaces.OnDirectoryChangeListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileMetadataAdapterMainActivity extends RecyclerView.Adapter<FileMetadataAdapterMainActivity.ViewHolder> {

    /**
     * Overwritten with the tapped file on every tap that opens a file instead of toggling the
     * selection.
     */
    private File copiedFile = null;
    private List<File> copiedFiles;
    private HashMap<File, Integer> fileCountCache=new HashMap<>();
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Read both when binding, to pick the background, and on tap; while it is null or empty, taps
     * open files instead of selecting them.
     */
    private List<File> selectedFiles;
    private boolean isMoving = false;
    /**
     * Set true whenever a tap adds a file to the selection.
     */
    private boolean isMultiSelect=false;
    private List<FileMetadataEntity> files;
    private OnDirectoryChangeListener listener;
    private File currentDirectory;
    Context mContext;


    /**
     * Held by reference: the update methods clear and refill this same list object, and
     * getItemCount reads its size, so the caller's list and the adapter's stay one.
     */
    private List<FileMetadataEntity> fileMetadataList;
    public FileMetadataAdapterMainActivity(Context context,List<FileMetadataEntity> fileMetadataList) {
        this.mContext=context;
        this.fileMetadataList = fileMetadataList;
    }


    /**
     * The argument must be a different list object from the backing list, since clearing first
     * would otherwise leave nothing to add back; notifyDataSetChanged then rebinds every cell.
     */
    public void updateList(List<FileMetadataEntity> files) {
        fileMetadataList.clear();
        fileMetadataList.addAll(files);
        notifyDataSetChanged();
    }


    /**
     * Behaves like updateList: replaces the contents in place and rebinds all cells.
     */
    public void updateFiles(List<FileMetadataEntity> newFiles) {
        fileMetadataList.clear();
        fileMetadataList.addAll(newFiles);
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file_metadata_grid_main, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileMetadataEntity file = fileMetadataList.get(position);
        // Reset first because holders are recycled; only the mp4 icon branch turns the play icon
        // back on.
        holder.playIconImageView.setVisibility(View.GONE);
        // Selection membership goes through File.equals, which compares paths, so a fresh File for
        // the same path still matches an entry in selectedFiles.
        File itemFile = new File(file.getPath());
        if (selectedFiles != null && selectedFiles.contains(itemFile)) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.secondaryText)); // Set selected item background

        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT); // Reset background for non-selected items
        }
        // Load the  "Show hidden files" state from SharedPreferences
        SharedPreferences sharedPreferences = holder.itemView.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Read on every bind, so toggling the preference takes effect on the next rebind, for
        // example after an update call.
        boolean showHiddenFiles = androidx.preference.PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext()).getBoolean("show_hidden_files", false);


        // Hidden rows still occupy a grid cell, but the recycled holder is hidden, so neither the
        // text and icon it had nor its click listener show.
        if (file.getFileName().startsWith(".") && !showHiddenFiles) {

            // If the file is hidden and "showHiddenFiles" is false, don't display the file.
            holder.itemView.setVisibility(View.GONE);
            return;

        } else {
            // If the file is not hidden or "showHiddenFiles" is true, set the file name and other details.
            holder.modificationDateTextView.setVisibility(View.VISIBLE);

            String fileName = file.getFileName();
            int lastDotIndex = fileName.lastIndexOf(".");
            String extension = lastDotIndex != -1 ? fileName.substring(lastDotIndex) : "";
            String fileNameWithoutExtension = lastDotIndex != -1 ? fileName.substring(0, lastDotIndex) : fileName;
            // Worked example: "a_very_long_document_name_here.txt" has a 30-character base, which
            // exceeds 25, so it shows as "a_very_long_document_n..." followed by ".txt". A name
            // with no dot keeps an empty extension.
            String displayedFileName = fileNameWithoutExtension.length() > 25 ? fileNameWithoutExtension.substring(0, 22) + "..." : fileNameWithoutExtension;
            holder.fileNameTextView.setText(displayedFileName + extension);

            holder.sizeTextView.setText(getFileSize(file.getSize()));

            if (file.getCreationDate() == 0) {
                holder.modificationDateTextView.setText(getFileDate(file.getCreationDate()));
            }
            // Set last, so the modification date is what the cell shows.
            holder.modificationDateTextView.setText(getFileDate(file.getModificationDate()));
            //Handle Click


                holder.itemView.setOnClickListener(v -> {
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {

                        if (selectedFiles.contains(itemFile)) {
                            selectedFiles.remove(itemFile);
                            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            // Newly selected cells animate toward menuText, while a later rebind
                            // paints selected cells secondaryText, so the colour changes once the
                            // cell is redrawn.
                            isMultiSelect = true;
                            selectedFiles.add(itemFile);

                            int startColor = Color.TRANSPARENT;
                            int endColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.menuText);
                            animateBackgroundColorLeftToRight(holder.itemView, startColor, endColor, 500);
                        }

                    } else {
                        copiedFile = new File(file.getPath());
                        String filePath = file.getPath();
                        // For example, "/sdcard/Photo.PNG" yields "PNG", which is lowercased to
                        // "png" and opens the image viewer.
                        String fileExtension = getFileExtension(filePath);

                        // Matching ignores case, so e.g. "PNG" or "PDF" open like "png" and "pdf".
                        switch (fileExtension.toLowerCase()) {
                            case "JPG":
                            case "jpg":
                            case "jpeg":
                            case "png":
                            case "heic":
                            case "gif":
                                if (fileMetadataList != null) {
                                    Intent intent = new Intent(mContext, ImageViewerActivity.class);

                                    // The image viewer receives the path under the key
                                    // "current_position", while the document and PDF intents use
                                    // "file_path"; each key must match what the target activity
                                    // reads.
                                    intent.putExtra("current_position", filePath);
                                    mContext.startActivity(intent);
                                } else {
                                    Toast.makeText(mContext, "No files available", Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case "mp4":
                            case "avi":
                                // Open VideoPlayerActivity for video files
                                Intent videoIntent = new Intent(mContext, VideoPlayerActivity.class);
                                videoIntent.putExtra("videoPath", filePath);
                                mContext.startActivity(videoIntent);
                                break;

                            case "doc":
                            case "docx":
                            case "txt":
                                // Open ImageViewerActivity for document files
                                Intent docIntent = new Intent(mContext, ImageViewerActivity.class);
                                docIntent.putExtra("file_path", filePath);
                                mContext.startActivity(docIntent);
                                break;

                            case "pdf":
                                // Open PdfViewerActivity for PDF files
                                Intent pdfIntent = new Intent(mContext, PdfViewerActivity.class);
                                pdfIntent.putExtra("file_path", filePath);
                                mContext.startActivity(pdfIntent);
                                break;

                            default:
                                // Handle other file formats or show a message
                                Toast.makeText(mContext, "Unsupported file type", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }

                });

            // Set file icon
            if (file.getFileName().substring(itemFile.getName().lastIndexOf('.') + 1).endsWith("jpg")) {
                // CenterCrop fills the icon first, then RoundedCorners rounds the cropped bitmap
                // with a 30-pixel radius.
                Glide.with(holder.itemView.getContext()).load(file.getPath()).apply(new RequestOptions().transform(new CenterCrop(),new RoundedCorners(30))).into(holder.fileIconImageView);

            } else if (file.getFileName().substring(itemFile.getName().lastIndexOf('.') + 1).endsWith("JPG")) {
                Glide.with(holder.itemView.getContext())
                        .load(file.getPath())
                        .transform(new CenterCrop(), new RoundedCorners(30))
                        .into(holder.fileIconImageView);
            } else if (file.getFileName().substring(itemFile.getName().lastIndexOf('.') + 1).endsWith("jpeg")) {
                Glide.with(holder.itemView.getContext())
                        .load(file.getPath())
                        .transform(new CenterCrop(), new RoundedCorners(30))
                        .into(holder.fileIconImageView);
            } else if (file.getFileName().substring(itemFile.getName().lastIndexOf('.') + 1).endsWith("heic")) {
                Glide.with(holder.itemView.getContext()).load(file.getPath()).transform(new CenterCrop(),new RoundedCorners(30)).into(holder.fileIconImageView);
            } else if (file.getFileName().substring(itemFile.getName().lastIndexOf('.') + 1).endsWith("gif")) {
                Glide.with(holder.itemView.getContext()).load(file.getPath()).transform(new CenterCrop(),new RoundedCorners(30)).into(holder.fileIconImageView);
            } else if (file.getFileName().substring(itemFile.getName().lastIndexOf('.') + 1).endsWith("png")) {
                Glide.with(holder.itemView.getContext()).load(file.getPath()).transform(new CenterCrop(),new RoundedCorners(30)).into(holder.fileIconImageView);

            } else if (file.getFileName().substring(itemFile.getName().lastIndexOf('.') + 1).endsWith("mp4")) {
                holder.playIconImageView.setVisibility(View.VISIBLE);

                // Load video thumbnail using a simple helper method
                ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
                thumbnailLoader.loadVideoThumbnail(file.getPath(), holder.fileIconImageView);


            } else {
                holder.playIconImageView.setVisibility(View.GONE);
                // Set explicitly so a recycled holder does not keep a thumbnail from an earlier
                // file.
                holder.fileIconImageView.setImageResource(R.drawable.ic_file); // Set generic file icon
            }


        }

        // Forces visibility in case a recycled holder was hidden for a hidden file; hidden-file
        // rows are not removed from the layout.
        holder.itemView.setVisibility(View.VISIBLE);
    }

    /**
     * Each frame sets three gradient stops: startColor, a blend, and endColor. The right edge
     * therefore shows endColor from the first frame, and the middle stop moves from startColor to
     * endColor as the eased fraction goes from 0 to 1 over the given duration in milliseconds.
     */
    public void animateBackgroundColorLeftToRight(View targetView, int startColor, int endColor, int duration) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{startColor, startColor}
        );
        targetView.setBackground(drawable);

        // The animated value is used directly as the blend ratio, after
        // AccelerateDecelerateInterpolator has eased it.
        ValueAnimator colorAnimation = ValueAnimator.ofFloat(0, 1);
        colorAnimation.setDuration(duration);
        colorAnimation.setInterpolator(new AccelerateDecelerateInterpolator()); // Add an interpolator for a smoother animation
        colorAnimation.addUpdateListener(animator -> {
            int[] colors = {
                    startColor,
                    blendColors(startColor, endColor, (float) animator.getAnimatedValue()),
                    endColor
            };
            drawable.setColors(colors);
        });
        colorAnimation.start();
    }

    /**
     * Linear per-channel mix, alpha included: with ratio 0.5, opaque black and white give
     * rgb(127,127,127), and a transparent start color fades in.
     */
    private int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float a = (Color.alpha(color1) * inverseRatio) + (Color.alpha(color2) * ratio);
        float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * ratio);
        float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * ratio);
        float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * ratio);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    @Override
    public int getItemCount() {
        return fileMetadataList.size();
    }



    private String getFileDate(long timestamp) {
        // Output is the day, the abbreviated month name in the device locale and a four-digit
        // year; the timestamp is milliseconds since the epoch, which is what Date(long) expects.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        Date date = new Date(timestamp);
        return sdf.format(date);
    }


    private String getFileSize(long bytes) {
        // Zero and negative sizes short-circuit to "0 B", which also keeps Math.log10 away from
        // non-positive input.
        if (bytes <=0) return "0 B";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // The result is the floor of log base 1024: for 1536 bytes, log10(1536)/log10(1024) is
        // about 1.058, giving 1 and therefore "1.50 KB"; for 500 bytes it gives 0 and therefore
        // "500.00 B".
        int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));
        // The comma flag adds locale grouping, so 1023 bytes becomes "1,023.00 B" in an English
        // locale.
        return String.format("%,.2f %s", bytes/Math.pow(1024, digitGroups), units[digitGroups]);
    }

    // Helper method to get file extension
    private String getFileExtension(String filePath) {
        int dotIndex = filePath.lastIndexOf('.');
        // The result has no leading dot, and it is empty when there is no dot or the only dot is
        // the path's first character; for example, "/x/a.pdf" gives "pdf".
        return (dotIndex > 0) ? filePath.substring(dotIndex + 1) : "";
    }

    /**
     * Looks up the child views once per inflated cell so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView fileNameTextView, sizeTextView, modificationDateTextView;
        ImageView fileIconImageView;
        ImageView playIconImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            fileNameTextView = itemView.findViewById(R.id.file_name);
            sizeTextView = itemView.findViewById(R.id.size);
            modificationDateTextView = itemView.findViewById(R.id.modification_date);
            fileIconImageView = itemView.findViewById(R.id.fileIcon);
            playIconImageView = itemView.findViewById(R.id.playIcon);

        }


    }
    /**
     * Static and stateless, so it holds no reference to the adapter or its context.
     */
    private static class ThumbnailLoader {

        public void loadVideoThumbnail(String videoPath, ImageView imageView) {
            Glide.with(imageView.getContext())
                    .load(videoPath)
                    .transform(new CenterCrop(), new RoundedCorners(30))
                    .apply(new RequestOptions().frame(1000000)) // Capture a frame at 1 second
                    .into(imageView);
        }
    }




}
