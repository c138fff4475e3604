/*
 * Robolectric tests that drive the converter screens as a user would: pick a file, set spinners or
 * radio buttons, press convert and confirm. Each test then reads the service Intent the screen
 * started, runs ConvertService on it directly, and probes the written file. All tests share the
 * application, the external Music folder for sources and the app folder for outputs. Progress
 * broadcasts, notifications and the running-task preference are read back from Robolectric's
 * shadows after the job.
 */
package com.selrivik.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.mylibrary.Clip;
import com.example.mylibrary.FfmpegController;
import com.selrivik.audio.converter.AudioConverter.ConvertService;
import com.selrivik.audio.converter.AudioConverter.ConverterActivity;
import com.selrivik.audio.converter.AudioConverter.MainAudioConverter;
import com.selrivik.audio.converter.AudioViewer.MainFileViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The two convert screens, ConvertService and the FFmpeg module under them. */
@RunWith(RobolectricTestRunner.class)
public class ConvertJobsTest {
    /**
     * Its shadow records the services started, broadcasts sent and notifications posted during
     * each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sources are written here, apart from the app folder the jobs write into, so input and output
     * paths never coincide.
     */
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");

    @Test
    public void converterActivityConvertsWithTheChosenOptions() throws Exception {
        File folder = TestAudio.appFolder();
        // A stereo 22050 Hz tone. Its length of 2 reappears below as the 2000 ms progress maximum.
        File source = TestAudio.make(new File(music, "tone.wav"), "sine=frequency=440:sample_rate=22050", 2, "-ac", "2");
        ConverterActivity screen = Robolectric.buildActivity(ConverterActivity.class).setup().get();
        // Answers the screen's file chooser with this Uri, which the screen resolves back to
        // source's path, as the inputPath check shows.
        TestAudio.pick(screen, Uri.fromFile(source));
        TestAudio.assertPlays(screen.findViewById(R.id.jcplayer), source);
        // The rename field starts as the picked file's name without its extension.
        assertEquals("tone", ((EditText) screen.findViewById(R.id.edt_rename_convert)).getText().toString());

        select(screen, R.id.spinner_audio_codec, "MP3");
        select(screen, R.id.spinner_audio_bitrate, "64");
        select(screen, R.id.spinner_audio_freq, "16000");
        // Choosing MP3 changes the shown extension, and that extension ends up in outputPath.
        assertEquals(".mp3", ((TextView) screen.findViewById(R.id.extension)).getText().toString());
        screen.findViewById(R.id.convert_button).performClick();
        TestAudio.confirm();

        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(source.getPath(), job.getStringExtra("inputPath"));
        assertEquals(new File(folder, "tone.mp3").getPath(), job.getStringExtra("outputPath"));
        // The screen maps spinner labels to ffmpeg arguments: "MP3" becomes the libmp3lame codec,
        // and bitrate "64" becomes "64k".
        assertEquals("libmp3lame", job.getStringExtra("cAudioCodec"));
        assertEquals("64k", job.getStringExtra("cAudioBitrate"));
        assertEquals("16000", job.getStringExtra("cAudioFrequency"));
        // With the channel spinner left alone, the job gets the source's own count, 2, from the
        // "-ac 2" used to make it.
        assertEquals("2", job.getStringExtra("cAudioChannel"));  // "Same as original"
        // Once the job has started, the screen opens the file viewer and finishes itself.
        assertEquals(MainFileViewer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Runs the service's work synchronously on the test thread, so the output exists by the
        // next line.
        Robolectric.buildIntentService(ConvertService.class, job).create().handleIntent().destroy();
        // Probe values come back comma-joined in the order asked; the requested 64k reads back as
        // a bit_rate of 64000.
        assertEquals("mp3,16000,2,64000", TestAudio.probe(new File(folder, "tone.mp3"), "stream=codec_name,sample_rate,channels,bit_rate"));

        // Keeps only the progress action. Every such broadcast must name this job's outputPath and
        // carry max 2000, the source's 2 s in milliseconds.
        List<Intent> progress = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().equals("com.videocompress.progress.data")) {
                assertEquals(job.getStringExtra("outputPath"), i.getStringExtra("outputPath"));
                assertEquals(2000, i.getIntExtra("max", 0));
                progress.add(i);
            }
        }
        Intent last = progress.get(progress.size() - 1);
        assertTrue(last.getBooleanExtra("isComplete", false));
        // The broadcast before the final one comes from ffmpeg's last progress line and is still
        // marked incomplete.
        Intent beforeLast = progress.get(progress.size() - 2);
        assertFalse(beforeLast.getBooleanExtra("isComplete", true));
        // 2.01 s is 2010 ms, which is 10 ms from 2000 and within the 50 ms delta.
        assertEquals(2000, beforeLast.getIntExtra("progress", 0), 50);  // ffmpeg's "time=00:00:02.01"
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification remains after the job, and it carries the success text.
        assertEquals(1, posted.size());
        assertEquals("Your Audio is ready!", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // With a default of true, a missing key would fail this check just as a key left set
        // would.
        assertFalse(app.getSharedPreferences("TaskPrefernces", 0).getBoolean("isRunTask", true));
    }

    /**
     * The bitrate list depends on the codec: OGG's list starts at 48, and switching back to AAC
     * puts 32 first again.
     */
    @Test
    public void vorbisHasNoThirtyTwoKilobitRate() throws Exception {
        ConverterActivity screen = Robolectric.buildActivity(ConverterActivity.class).setup().get();
        TestAudio.pick(screen, Uri.fromFile(TestAudio.make(new File(music, "tone.wav"), "sine", 1)));
        Spinner bitrate = screen.findViewById(R.id.spinner_audio_bitrate);
        select(screen, R.id.spinner_audio_codec, "OGG");
        assertEquals("48", bitrate.getAdapter().getItem(0));
        select(screen, R.id.spinner_audio_codec, "WAV");
        select(screen, R.id.spinner_audio_codec, "AAC");
        assertEquals("32", bitrate.getAdapter().getItem(0));
        assertEquals("48", bitrate.getAdapter().getItem(1));

        // the chosen bitrate stays chosen while "32" comes and goes, and the job gets what shows
        select(screen, R.id.spinner_audio_bitrate, "128");
        // The selection is kept by value, not position: 128 stays selected even though dropping 32
        // shifts every entry.
        select(screen, R.id.spinner_audio_codec, "OGG");
        assertEquals("128", bitrate.getSelectedItem());
        select(screen, R.id.spinner_audio_codec, "AAC");
        select(screen, R.id.spinner_audio_bitrate, "32");
        // When the chosen value itself disappears, the selection falls to the new first entry, 48,
        // and that shown value is what the job receives as "48k".
        select(screen, R.id.spinner_audio_codec, "OGG");
        assertEquals("48", bitrate.getSelectedItem());
        screen.findViewById(R.id.convert_button).performClick();
        TestAudio.confirm();
        assertEquals("48k", shadowOf(app).getNextStartedService().getStringExtra("cAudioBitrate"));
    }

    @Test
    public void unreadableMediaInfoLeavesRateAndChannelsAsTheSource() throws Exception {
        File folder = TestAudio.appFolder();
        File source = TestAudio.make(new File(music, "tone.wav"), "sine=sample_rate=22050", 1, "-ac", "2");
        ConverterActivity screen = Robolectric.buildActivity(ConverterActivity.class).setup().get();
        // ffmpeg cannot be started while its working folder is missing
        File cache = app.getCacheDir();
        FileUtils.deleteDirectory(cache);
        // touch leaves a plain file at the cache path, so the ProcessBuilder working directory is
        // not a folder and starting the process fails.
        FileUtils.touch(cache);
        TestAudio.pick(screen, Uri.fromFile(source));
        select(screen, R.id.spinner_audio_codec, "MP3");
        screen.findViewById(R.id.convert_button).performClick();
        TestAudio.confirm();

        // The folder is restored before the job runs so the conversion itself can start ffmpeg.
        cache.delete();
        cache.mkdir();
        Robolectric.buildIntentService(ConvertService.class, shadowOf(app).getNextStartedService()).create().handleIntent().destroy();
        // Even though the screen read no media info, the output keeps the source's 22050 Hz and 2
        // channels.
        assertEquals("mp3,22050,2", TestAudio.probe(new File(folder, "tone.mp3"), "stream=codec_name,sample_rate,channels"));
    }

    @Test
    public void getInfoReadsSampleRateAndChannels() throws Exception {
        // getInfo runs ffmpeg with the cache folder as its working directory, so that folder must
        // exist.
        FfmpegController ffmpeg = new FfmpegController(app, app.getCacheDir());
        // Each case forces a channel layout on the file. getInfo must return the rate as text and
        // count the channels: mono 1, stereo 2, and 5.1 as 5 + 1 = 6 through the layout pattern.
        String[][] cases = {{"mono", "8000", "1"}, {"stereo", "44100", "2"}, {"5.1", "48000", "6"}};
        for (String[] c : cases) {
            File f = TestAudio.make(new File(music, c[0] + ".wav"), "sine=sample_rate=" + c[1], 1, "-af", "aformat=channel_layouts=" + c[0]);
            Clip clip = ffmpeg.getInfo(new Clip(f.getPath()));
            assertEquals(c[1], clip.audioQuality);
            assertEquals(Integer.parseInt(c[2]), clip.audioChannels);
        }
    }

    @Test
    public void mainAudioConverterConvertsToThePickedFormat() throws Exception {
        File folder = TestAudio.appFolder();
        File source = TestAudio.make(new File(music, "tone.mp3"), "sine=sample_rate=22050", 2);
        // Registers source under MediaStore id 7, so the content Uri below resolves to its path
        // through the _data column.
        TestAudio.mediaStore(TestAudio.rows("7", source));
        MainAudioConverter screen = Robolectric.buildActivity(MainAudioConverter.class).setup().get();
        TestAudio.pick(screen, Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "7"));
        TestAudio.assertPlays(screen.findViewById(R.id.jcplayer), source);
        // This screen suggests "tone 1" as the name, and the output file follows that text.
        assertEquals("tone 1", ((TextInputLayout) screen.findViewById(R.id.edt_rename_convert)).getEditText().getText().toString());
        // The button for the source's own format, MP3, is hidden; WAV is still offered.
        assertEquals(View.GONE, screen.findViewById(R.id.radio_mp3).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.radio_wav).getVisibility());

        RadioButton wav = screen.findViewById(R.id.radio_wav);
        wav.setChecked(true);
        ((RadioButton) screen.findViewById(R.id.radio_aac)).setChecked(true);
        // The format buttons act as one group even when checked from code, so checking AAC
        // unchecks WAV.
        assertFalse(wav.isChecked());
        wav.setChecked(true);
        screen.findViewById(R.id.convert).performClick();
        TestAudio.confirm();

        Intent job = shadowOf(app).getNextStartedService();
        // The output is the edited name plus ".wav", in the app folder.
        assertEquals(new File(folder, "tone 1.wav").getPath(), job.getStringExtra("outputPath"));
        assertTrue(screen.isFinishing());
        Robolectric.buildIntentService(ConvertService.class, job).create().handleIntent().destroy();
        // WAV output is 16-bit little-endian PCM at the source's 22050 Hz.
        assertEquals("pcm_s16le,22050", TestAudio.probe(new File(folder, "tone 1.wav"), "stream=codec_name,sample_rate"));
    }

    @Test
    public void mistakesStopBeforeAnyWork() throws Exception {
        ConverterActivity cancelled = Robolectric.buildActivity(ConverterActivity.class).setup().get();
        Intent chooser = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // A cancelled chooser finishes the screen, because it has nothing to convert.
        shadowOf(cancelled).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        TestAudio.appFolder();
        File source = TestAudio.make(new File(music, "tone.wav"), "sine", 1);
        MainAudioConverter screen = Robolectric.buildActivity(MainAudioConverter.class).setup().get();
        TestAudio.pick(screen, Uri.fromFile(source));
        screen.findViewById(R.id.convert).performClick();
        // With no format chosen, pressing convert only shows a toast.
        assertEquals("Please select convert format.", ShadowToast.getTextOfLatestToast());

        ((RadioButton) screen.findViewById(R.id.radio_mp3)).setChecked(true);
        EditText name = ((TextInputLayout) screen.findViewById(R.id.edt_rename_convert)).getEditText();
        // An empty name puts an error on the field instead. The checks that follow confirm no
        // dialog opened, no service started and the screen is still open.
        name.setText("");
        screen.findViewById(R.id.convert).performClick();
        assertEquals("Please Enter File Name", name.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(screen.isFinishing());
    }

    /**
     * Selects the entry whose label equals item; if nothing matches, the spinner is left
     * unchanged. idle then lets queued work run, so views that depend on the selection are up to
     * date before the caller checks them.
     */
    private static void select(Activity screen, int spinnerId, String item) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
        TestAudio.idle();
    }
}
