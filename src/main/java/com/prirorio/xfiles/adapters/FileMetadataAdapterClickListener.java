/*
 * Forwards a click on the snackbar's copy button to the adapter's onCopyClicked, passing along
 * eleven views captured when the listener was built. All state is final and set once in the
 * constructor, so one instance serves every click without looking views up again.
 */
package com.prirorio.xfiles.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FileMetadataAdapterClickListener
        implements View.OnClickListener {
    /**
     * Receives every click; this listener adds no logic of its own beyond the call.
     */
    public final FileMetadataAdapter adapter;


    public final TextView pathText;


    public final TextView snackbarText;


    public final LinearLayout deleteAction;


    public final LinearLayout shareAction;


    public final LinearLayout renameAction;


    public final LinearLayout copyAction;


    public final LinearLayout moveAction;


    public final LinearLayout selectAllAction;


    public final LinearLayout zipAction;


    public final ImageView lockButton;


    public final ImageView detailsButton;


    /**
     * Holds every view the copy handler needs, so the snackbar's copy button gets one listener
     * without the handler looking views up again.
     */
    public FileMetadataAdapterClickListener(FileMetadataAdapter fileMetadataAdapter,
                                      TextView pathText, TextView snackbarText, LinearLayout deleteAction, LinearLayout shareAction, LinearLayout renameAction, LinearLayout copyAction, LinearLayout moveAction, LinearLayout selectAllAction, LinearLayout zipAction, ImageView lockButton, ImageView detailsButton) {
    // Fields are final, so the views captured here stay bound to this listener; if the snackbar's
    // views are recreated, a new listener must be built.
    adapter = fileMetadataAdapter;
    this.pathText = pathText;
    this.snackbarText = snackbarText;
    this.deleteAction = deleteAction;
    this.shareAction = shareAction;
    this.renameAction = renameAction;
    this.copyAction = copyAction;
    this.moveAction = moveAction;
    this.selectAllAction = selectAllAction;
    this.zipAction = zipAction;
    this.lockButton = lockButton;
    this.detailsButton = detailsButton;
    }


    @Override
    public final void onClick(View view) {
      // Argument order must match onCopyClicked's parameter list exactly, because several
      // arguments share a type and would not be caught if swapped; the clicked view goes last.
      adapter.onCopyClicked(pathText, snackbarText, deleteAction, shareAction, renameAction, copyAction, moveAction, selectAllAction, zipAction, lockButton, detailsButton, view);
    }
}
