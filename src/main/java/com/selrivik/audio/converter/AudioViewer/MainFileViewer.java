/*
 * Has no logic of its own: everything on this screen comes from the layout set in onCreate and the
 * Calligraphy-wrapped context.
 */
package com.selrivik.audio.converter.AudioViewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selrivik.audio.converter.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * My files: holds FragmentAudioViewer, which lists the app folder.
 */
public class MainFileViewer extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before onCreate, lets the inflated text views take Calligraphy's fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_file_viewer);
    }
}
