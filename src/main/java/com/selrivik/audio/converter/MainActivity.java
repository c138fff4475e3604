/*
 * Entry screen of the app. onCreate first creates the shared output folder under external storage,
 * then gives each of five buttons a listener that starts its own screen. The listeners share no
 * state, and this activity stays open below whichever screen it starts.
 */
package com.selrivik.audio.converter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selrivik.audio.converter.AudioConverter.ConverterActivity;
import com.selrivik.audio.converter.AudioConverter.MainAudioConverter;
import com.selrivik.audio.converter.AudioConverter.ReverseActivity;
import com.selrivik.audio.converter.AudioConverter.SpeedActivity;
import com.selrivik.audio.converter.AudioViewer.MainFileViewer;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Home screen: makes the app folder that every tool writes into and opens one tool per button.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // mkdirs also makes any missing parent folders. It returns false, which is ignored here,
        // when the folder already exists, so repeat launches change nothing.
        new File(Environment.getExternalStorageDirectory(), getString(R.string.APP_FOLDER_NAME)).mkdirs();

        open(R.id.btn_audio_converter, ConverterActivity.class);
        open(R.id.btn_format_converter, MainAudioConverter.class);
        open(R.id.btn_reverse_audio, ReverseActivity.class);
        open(R.id.btn_speed_audio, SpeedActivity.class);
        open(R.id.btn_my_files, MainFileViewer.class);
    }

    /**
     * screen is final so the anonymous listener can capture it. The Intent names the activity
     * class directly, so a button only works if its id is present in activity_main.
     */
    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
