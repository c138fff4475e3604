/*
 * Stand-in for the JcPlayer library's player view (no registry here serves that library): it shows
 * the title of the audio it plays and plays it through android.media.MediaPlayer.
 */
package com.example.jean.jcplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

public class JcPlayerView extends LinearLayout {
    private final TextView title;
    private List<JcAudio> playlist;
    private MediaPlayer mediaPlayer;

    public JcPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = new TextView(context);
        addView(title);
    }

    public void initPlaylist(List<JcAudio> playlist) {
        this.playlist = playlist;
    }

    public List<JcAudio> getMyPlaylist() {
        return playlist;
    }

    public void playAudio(JcAudio audio) {
        kill();
        title.setText(audio.getTitle());
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audio.getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            title.setError(e.getMessage());
        }
    }

    public void kill() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
