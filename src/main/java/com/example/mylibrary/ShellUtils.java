package com.example.mylibrary;

/**
 * What a shell command run by FfmpegController reports back.
 */
public class ShellUtils {

    public interface ShellCallback {
        /**
         * One line of the command's output. FFmpeg's progress lines ("time=00:00:01.00 bitrate=...")
         * end in '\r' and come one by one too.
         */
        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }
}
