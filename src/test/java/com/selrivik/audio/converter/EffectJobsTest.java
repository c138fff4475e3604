/*
 * Robolectric tests for the reverse and speed screens and their services, plus failure and
 * no-duration cases that ConvertService shares. The screen tests pick document Uris from the two
 * providers that CommonUtils.getPathForHigherVersion resolves, check the prepared name and player,
 * and confirm the job. Each then runs the started service synchronously before reading the written
 * samples, duration or notification. The failure test calls FfmpegController directly first, so
 * ffmpeg's nonzero exit on that file is established before the services meet it.
 */
package com.selrivik.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.mylibrary.FfmpegController;
import com.example.mylibrary.ShellUtils;
import com.selrivik.audio.converter.AudioConverter.ConvertService;
import com.selrivik.audio.converter.AudioConverter.ReverseActivity;
import com.selrivik.audio.converter.AudioConverter.ReverseService;
import com.selrivik.audio.converter.AudioConverter.SpeedActivity;
import com.selrivik.audio.converter.AudioConverter.SpeedService;
import com.selrivik.audio.converter.AudioViewer.MainFileViewer;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reverse and speed, from the picked file to the written audio. */
@RunWith(RobolectricTestRunner.class)
public class EffectJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sources live under external storage's Music folder, which the "primary:Music/..." document
     * id below points into.
     */
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");

    @Test
    public void reverseActivityWritesTheAudioBackwards() throws Exception {
        File folder = TestAudio.appFolder();
        // one second of tone, then one of silence
        File source = TestAudio.make(new File(music, "beep.wav"), "sine=duration=1,apad", 2);
        ReverseActivity screen = Robolectric.buildActivity(ReverseActivity.class).setup().get();
        // The external storage document id "primary:Music/beep.wav" resolves to source's path.
        TestAudio.pick(screen, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music/beep.wav"));
        TestAudio.assertPlays(screen.findViewById(R.id.jcplayer_speedaudio), source);
        assertEquals("beep", ((EditText) screen.findViewById(R.id.edt_rename_convert)).getText().toString());
        // Reverse keeps the source's extension, which this screen shows without a dot.
        assertEquals("wav", ((TextView) screen.findViewById(R.id.extension)).getText().toString());

        screen.findViewById(R.id.convert_button).performClick();
        TestAudio.confirm();
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(ReverseService.class.getName(), job.getComponent().getClassName());
        assertEquals(source.getPath(), job.getStringExtra("inputPath"));
        assertEquals(new File(folder, "beep.wav").getPath(), job.getStringExtra("outputPath"));
        assertEquals(MainFileViewer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        Robolectric.buildIntentService(ReverseService.class, job).create().handleIntent().destroy();
        short[] out = TestAudio.samples(new File(folder, "beep.wav"));
        assertEquals(44100 * 2, out.length, 100);
        // After reversal the silent second comes first, so the first half's mean absolute sample
        // must be under a tenth of the second half's.
        assertTrue("silence first", loudness(out, 0, out.length / 2) * 10 < loudness(out, out.length / 2, out.length));
    }

    @Test
    public void speedActivityStartsAtNormalSpeedAndWritesTheChosenTempo() throws Exception {
        File folder = TestAudio.appFolder();
        File source = TestAudio.make(new File(music, "tone.wav"), "sine", 2);
        TestAudio.mediaStore(TestAudio.rows("9", source));
        SpeedActivity screen = Robolectric.buildActivity(SpeedActivity.class).setup().get();
        // The media document id "audio:9" is looked up by _ID in the audio MediaStore table, where
        // row 9 was registered above.
        TestAudio.pick(screen, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "audio:9"));
        TestAudio.assertPlays(screen.findViewById(R.id.jcplayer_speedaudio), source);
        TextView display = screen.findViewById(R.id.speed_display);
        assertEquals("1.0 x", display.getText().toString());

        // the bar never moved
        screen.findViewById(R.id.convert_button).performClick();
        TestAudio.confirm();
        // The untouched bar sends "1.0", matching the display.
        assertEquals("1.0", shadowOf(app).getNextStartedService().getStringExtra("speed"));

        SeekBar bar = screen.findViewById(R.id.speed_seek_bar);
        bar.setProgress(bar.getMax());
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener by
        // hand before reading the display.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("2.0 x", display.getText().toString());
        screen.findViewById(R.id.convert_button).performClick();
        TestAudio.confirm();
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(SpeedService.class.getName(), job.getComponent().getClassName());
        assertEquals("2.0", job.getStringExtra("speed"));
        // The output keeps the source's name and extension, placed in the app folder.
        assertEquals(new File(folder, "tone.wav").getPath(), job.getStringExtra("outputPath"));

        Robolectric.buildIntentService(SpeedService.class, job).create().handleIntent().destroy();
        // The 2 s tone at tempo 2.0 comes out about 1 s long.
        assertEquals(1.0, Double.parseDouble(TestAudio.probe(new File(folder, "tone.wav"), "format=duration")), 0.05);
    }

    @Test
    public void unreadableSourceEndsWithAnErrorAndClearsTheRunningFlag() throws Exception {
        File folder = TestAudio.appFolder();
        File broken = new File(music, "broken.mp3");
        FileUtils.write(broken, "not audio", "UTF-8");
        // The host is given a duration of 1000 for this file, unlike the last test, where it knows
        // none.
        TestAudio.hostKnows(broken, 1000);
        File out = new File(folder, "broken.mp3");

        // A one-element array, so the anonymous callback can store the exit value for the test to
        // read afterwards.
        final int[] exit = {0};
        new FfmpegController(app, app.getCacheDir()).reverseAudio(broken.getPath(), out.getPath(), new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String shellLine) {
            }

            @Override
            public void processComplete(int exitValue) {
                exit[0] = exitValue;
            }
        });
        // execute calls processComplete in its finally block, and ffmpeg fed plain text exits with
        // a nonzero value.
        assertNotEquals(0, exit[0]);

        Intent job = new Intent(app, ReverseService.class).putExtra("inputPath", broken.getPath()).putExtra("outputPath", out.getPath());
        Robolectric.buildIntentService(ReverseService.class, job).create().handleIntent().destroy();
        // The failed job leaves no output file, still clears isRunTask, and still ends with a
        // broadcast marked complete.
        assertFalse(out.exists());
        assertFalse(app.getSharedPreferences("TaskPrefernces", 0).getBoolean("isRunTask", true));
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertTrue(last.getBooleanExtra("isComplete", false));
        assertEquals("Your Audio could not be reversed.", notice());

        // The same unreadable input goes through the other two services; each posts its own
        // failure text.
        Robolectric.buildIntentService(SpeedService.class, new Intent(job).putExtra("speed", "2.0")).create().handleIntent().destroy();
        assertEquals("Your Audio speed could not be changed.", notice());
        Robolectric.buildIntentService(ConvertService.class, job).create().handleIntent().destroy();
        assertEquals("Your Audio could not be converted.", notice());
    }

    @Test
    public void aSourceWithoutDurationIsStillWorkedOn() throws Exception {
        File folder = TestAudio.appFolder();
        File source = new File(music, "raw.wav");
        // the host knows no duration of the copy
        FileUtils.copyFile(TestAudio.make(new File(music, "known.wav"), "sine", 2), source);
        // One base Intent carries the input, and each service gets a copy with its own output
        // name, so three outputs come from the one source.
        Intent job = new Intent().putExtra("inputPath", source.getPath());

        Robolectric.buildIntentService(ConvertService.class, new Intent(job).putExtra("outputPath", folder + "/raw.mp3")).create().handleIntent().destroy();
        Robolectric.buildIntentService(ReverseService.class, new Intent(job).putExtra("outputPath", folder + "/raw back.wav")).create().handleIntent().destroy();
        Robolectric.buildIntentService(SpeedService.class, new Intent(job).putExtra("outputPath", folder + "/raw fast.wav").putExtra("speed", "2.0")).create().handleIntent().destroy();
        // Conversion keeps the 2 s length within a looser 0.1 s; reverse keeps it exactly within
        // 0.05 s; speed 2.0 halves it.
        assertEquals(2.0, Double.parseDouble(TestAudio.probe(new File(folder, "raw.mp3"), "format=duration")), 0.1);
        assertEquals(2.0, Double.parseDouble(TestAudio.probe(new File(folder, "raw back.wav"), "format=duration")), 0.05);
        assertEquals(1.0, Double.parseDouble(TestAudio.probe(new File(folder, "raw fast.wav"), "format=duration")), 0.05);
    }

    /** The text of the one notification that the job left, which is then cleared. */
    private String notice() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Clearing happens before the count check, so a failed assertion does not leave
        // notifications behind for the next call.
        manager.cancelAll();
        assertEquals(1, posted.size());
        return posted.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Mean absolute sample value over the range from (inclusive) to to (exclusive). Equal bounds
     * give NaN. For {100, -300} over 0 to 2 it returns 200.
     */
    private static double loudness(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += Math.abs(samples[i]);
        }
        return sum / (to - from);
    }
}
