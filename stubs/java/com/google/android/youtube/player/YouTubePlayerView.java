// Stand-in for the YouTube Android Player API view: plays nothing. It shows the id of the
// cued video as text, and initialize() always succeeds (reported on the main thread).
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView videoIdView;
    private Player currentPlayer;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoIdView = new TextView(context);
        videoIdView.setGravity(Gravity.CENTER);
        addView(videoIdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                currentPlayer = new Player();
                listener.onInitializationSuccess(YouTubePlayerView.this, currentPlayer, false);
            }
        });
    }

    /**
     * A player that only shows which video is cued. Calls after release() are ignored, and a
     * player replaced by a newer initialize() no longer changes the text.
     */
    private class Player implements YouTubePlayer {

        private boolean released;

        @Override
        public void cueVideo(String videoId) {
            if (!released && currentPlayer == this) {
                videoIdView.setText(videoId);
            }
        }

        @Override
        public void cueVideo(String videoId, int timeMillis) {
            cueVideo(videoId);
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void release() {
            if (!released && currentPlayer == this) {
                videoIdView.setText("");
            }
            released = true;
        }
    }
}
