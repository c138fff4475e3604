package com.example.mylibrary;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the ffmpeg program as a process in the temporary folder and hands its output, line by
 * line, to a ShellCallback.
 */
public class FfmpegController {

    private static final Pattern AUDIO_STREAM = Pattern.compile("Audio: .*?, (\\d+) Hz, ([^,]+)");
    private static final Pattern CHANNEL_LAYOUT = Pattern.compile("(\\d+)(?: channels|\\.(\\d+))");

    private final File tmpDir;

    public FfmpegController(Context context, File tmpDir) {
        this.tmpDir = tmpDir;
    }

    /**
     * Reads the first audio stream's sample rate into clip.audioQuality and its channel count into
     * clip.audioChannels.
     */
    public Clip getInfo(final Clip clip) throws IOException, InterruptedException {
        execute(Arrays.asList("-i", clip.path), new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String shellLine) {
                Matcher m = AUDIO_STREAM.matcher(shellLine);
                if (clip.audioQuality == null && m.find()) {
                    clip.audioQuality = m.group(1);
                    clip.audioChannels = channelCount(m.group(2).trim());
                }
            }

            @Override
            public void processComplete(int exitValue) {
            }
        });
        return clip;
    }

    /**
     * "mono" is 1, "stereo" 2, "N channels" N, and a layout such as "5.1" counts both parts.
     */
    private static int channelCount(String layout) {
        if (layout.equals("mono")) {
            return 1;
        }
        if (layout.equals("stereo")) {
            return 2;
        }
        Matcher m = CHANNEL_LAYOUT.matcher(layout);
        if (!m.lookingAt()) {
            return 0;
        }
        return Integer.parseInt(m.group(1)) + (m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
    }

    /**
     * Encodes in into out. An option that is null is left out, so ffmpeg picks it from the
     * output's name and the source.
     */
    public void convertAudio(String in, String bitrate, String codec, String channels, String frequency, String out, ShellUtils.ShellCallback callback) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(Arrays.asList("-i", in));
        addOption(args, "-b:a", bitrate);
        addOption(args, "-acodec", codec);
        addOption(args, "-ac", channels);
        addOption(args, "-ar", frequency);
        args.add(out);
        execute(args, callback);
    }

    private static void addOption(List<String> args, String option, String value) {
        if (value != null) {
            args.add(option);
            args.add(value);
        }
    }

    public void reverseAudio(String in, String out, ShellUtils.ShellCallback callback) throws IOException, InterruptedException {
        execute(Arrays.asList("-i", in, "-af", "areverse", out), callback);
    }

    /**
     * speed is a tempo factor such as "1.25"; the pitch stays.
     */
    public void speedAudio(String in, String speed, String out, ShellUtils.ShellCallback callback) throws IOException, InterruptedException {
        execute(Arrays.asList("-i", in, "-af", "atempo=" + speed, out), callback);
    }

    /**
     * Runs "ffmpeg -y -nostdin args", sends each line of its output to shellOut as it comes, and
     * always ends with processComplete: ffmpeg's exit value, or -1 when ffmpeg could not be started
     * or the wait was interrupted.
     */
    private void execute(List<String> args, ShellUtils.ShellCallback callback) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
        command.addAll(args);
        int exitValue = -1;
        try {
            Process process = new ProcessBuilder(command).directory(tmpDir).redirectErrorStream(true).start();
            Scanner output = new Scanner(process.getInputStream()).useDelimiter("[\r\n]+");
            while (output.hasNext()) {
                callback.shellOut(output.next());
            }
            output.close();
            exitValue = process.waitFor();
        } finally {
            callback.processComplete(exitValue);
        }
    }
}
