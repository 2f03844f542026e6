/*
 * Opens the PDF named by the intent with the platform PdfRenderer and lists its pages in a
 * vertical RecyclerView, rendering each page into a fresh bitmap when its row is bound. The
 * renderer is the state the activity and the adapter share: onCreate opens it before the adapter
 * is attached, the adapter asks it for the page count and for each page, and onDestroy closes it.
 * When opening fails, a toast is shown and the activity finishes before any list is set up.
 */
package com.prirorio.xfiles;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of a PDF one below the other. The browser passes the path under
 * "current_position", the home strip under "file_path". Pages are rendered as they scroll in.
 */
public class PdfViewerActivity extends AppCompatActivity {
    /**
     * Null until opening succeeds, and it stays null when opening fails, which is why onDestroy
     * checks it.
     */
    private PdfRenderer pdfRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        String path = getIntent().getStringExtra("current_position");
        if (path == null) {
            path = getIntent().getStringExtra("file_path");
        }
        try {
            // A file that cannot be opened and a file that is not a readable PDF both end in the
            // catch below.
            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            Toast.makeText(this, "Cannot open this PDF", Toast.LENGTH_SHORT).show();
            finish();
            // Without this return the adapter below would be built around a null renderer.
            return;
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(parent.getContext());
                imageView.setAdjustViewBounds(true);
                imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // ViewHolder is abstract, so an empty anonymous subclass wraps the ImageView.
                return new RecyclerView.ViewHolder(imageView) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // PdfRenderer keeps only one page open at a time, so each page is closed right
                // after rendering and before the next bind opens another. For example, an A4 page
                // of 595 by 842 points becomes a 1190 by 1684 bitmap.
                PdfRenderer.Page page = pdfRenderer.openPage(position);
                // Twice the page size in points keeps text readable on a phone screen.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
                // A new bitmap starts transparent, so painting it white gives pages without their
                // own background a paper colour.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ((ImageView) holder.itemView).setImageBitmap(bitmap);
            }

            @Override
            public int getItemCount() {
                return pdfRenderer.getPageCount();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
    }
}
