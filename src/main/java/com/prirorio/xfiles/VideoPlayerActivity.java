/*
 * Plays the file named by the intent in a VideoView, using the platform MediaController's play,
 * pause and seek controls, and starts playback at once.
 */
package com.prirorio.xfiles;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the video or audio file passed under "videoPath".
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = findViewById(R.id.playerView);
        MediaController mediaController = new MediaController(this);
        // Anchoring places the controller's bar over the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
        videoView.start();
    }
}
