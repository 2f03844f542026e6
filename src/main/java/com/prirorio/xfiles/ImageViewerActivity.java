package com.prirorio.xfiles;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * Shows one picture. The browser passes the path under "current_position", the home strip's
 * document rows under "file_path".
 */
public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        String path = getIntent().getStringExtra("current_position");
        if (path == null) {
            path = getIntent().getStringExtra("file_path");
        }
        ImageView imageView = findViewById(R.id.imageView);
        Glide.with(this).load(path).into(imageView);
    }
}
