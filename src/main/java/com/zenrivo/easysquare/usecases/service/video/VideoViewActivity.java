package com.zenrivo.easysquare.usecases.service.video;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenrivo.easysquare.MainActivity;
import com.zenrivo.easysquare.R;

/**
 * Plays the video whose address the "uri" extra holds, with the platform's media controls.
 */
public class VideoViewActivity extends MainActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        videoView = findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        String uri = getIntent().getStringExtra("uri");
        if (uri != null) {
            videoView.setVideoURI(Uri.parse(uri));
            videoView.setOnPreparedListener(player -> videoView.start());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }
}
