/*
 * Screen that inflates its layout and puts its play/pause button in a static field, so code
 * outside the activity can swap the icon.
 */
package com.evvotia.mymusic.muziclatin.brazillia.inna;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;

/**
 * The screen that the notification opens; PlayerService sets its play/pause icon.
 */
public class PreviewActivity extends Activity {
    /**
     * Stays null until onCreate runs; tests set it back to null themselves.
     */
    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        playPauseButton = findViewById(R.id.play_pause_button);
    }
}
