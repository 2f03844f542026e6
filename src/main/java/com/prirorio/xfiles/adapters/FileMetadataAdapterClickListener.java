package com.prirorio.xfiles.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// calls -> FileMetadataAdapter.java
public final class FileMetadataAdapterClickListener
        implements View.OnClickListener {
    public final FileMetadataAdapter adapter;


    public final TextView textView;


    public final TextView textView2;


    public final LinearLayout layout;


    public final LinearLayout layout2;


    public final LinearLayout layout3;


    public final LinearLayout layout4;


    public final LinearLayout layout5;


    public final LinearLayout layout6;


    public final LinearLayout layout7;


    public final ImageView imageView;


    public final ImageView imageView2;


    /**
     * Holds every view the click handler needs, so one listener instance can be bound per row
     * without the handler looking views up again.
     */
    public FileMetadataAdapterClickListener(FileMetadataAdapter fileMetadataAdapter,
                                      TextView firstTextView, TextView secondTextView, LinearLayout firstLayout, LinearLayout secondLayout, LinearLayout thirdLayout, LinearLayout fourthLayout, LinearLayout fifthLayout, LinearLayout sixthLayout, LinearLayout seventhLayout, ImageView firstImageView, ImageView secondImageView) {
    adapter = fileMetadataAdapter;
    textView = firstTextView;
    textView2 = secondTextView;
    layout = firstLayout;
    layout2 = secondLayout;
    layout3 = thirdLayout;
    layout4 = fourthLayout;
    layout5 = fifthLayout;
    layout6 = sixthLayout;
    layout7 = seventhLayout;
    imageView = firstImageView;
    imageView2 = secondImageView;
    }


    @Override
    public final void onClick(View view) {
      adapter._lambda$showCustomSnackbar$32$com_prirorio_xfiles_adapters_FileMetadataAdapter(textView, textView2, layout, layout2, layout3, layout4, layout5, layout6, layout7, imageView, imageView2, view);
    }
}
