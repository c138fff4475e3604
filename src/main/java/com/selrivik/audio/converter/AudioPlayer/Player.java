/*
 * Plays audio from the file viewer's list. Each entry of the static FragmentAudioViewer.pData
 * becomes one player track, all tracks are loaded as a single playlist, and playback starts at the
 * track whose position arrives in the "songIndex" extra.
 */
package com.selrivik.audio.converter.AudioPlayer;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.jean.jcplayer.JcAudio;
import com.example.jean.jcplayer.JcPlayerView;
import com.selrivik.audio.converter.AudioViewer.FileInfoModel;
import com.selrivik.audio.converter.AudioViewer.FragmentAudioViewer;
import com.selrivik.audio.converter.R;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Plays the listed files, starting with the one at "songIndex" of FragmentAudioViewer.pData.
 */
public class Player extends AppCompatActivity {

    private JcPlayerView player;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context before onCreate lets Calligraphy style the text in the
        // inflated layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        player = findViewById(R.id.jcplayer);

        ArrayList<JcAudio> jcAudios = new ArrayList<>();
        // The playlist keeps pData's order, so songIndex must be a valid position in that list; an
        // index past its end makes get throw.
        for (FileInfoModel model : FragmentAudioViewer.pData) {
            jcAudios.add(JcAudio.createFromFilePath(model.getFileName(), model.getFilePath()));
        }
        player.initPlaylist(jcAudios);
        player.playAudio(jcAudios.get(getIntent().getIntExtra("songIndex", 0)));
    }

    @Override
    protected void onDestroy() {
        // The player is shut down before the activity's own teardown.
        player.kill();
        super.onDestroy();
    }
}
