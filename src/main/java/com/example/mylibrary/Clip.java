package com.example.mylibrary;

/**
 * An audio file and what FfmpegController.getInfo read of it.
 */
public class Clip {
    public String path;
    /**
     * Sample rate in Hz as text, e.g. "44100"; null until read.
     */
    public String audioQuality;
    public int audioChannels;

    public Clip(String path) {
        this.path = path;
    }
}
