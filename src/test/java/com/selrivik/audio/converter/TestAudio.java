package com.selrivik.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio made with ffmpeg at test time, and what the host (Android) would know of it. */
public final class TestAudio {

    /** The app folder, as the home screen makes it. */
    public static File appFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Audio Converter");
        folder.mkdirs();
        return folder;
    }

    /**
     * A tone of the given seconds made by ffmpeg's lavfi source ("sine=..." and any other filters
     * after a comma), encoded as the file's extension says, which the host then knows to play.
     */
    public static File make(File file, String lavfi, int seconds, String... outputOptions) throws Exception {
        file.getParentFile().mkdirs();
        String[] command = {"ffmpeg", "-y", "-nostdin", "-v", "error", "-f", "lavfi", "-i", lavfi};
        command = concat(concat(command, outputOptions), new String[]{"-t", "" + seconds, file.getPath()});
        assertEquals("ffmpeg " + Arrays.toString(command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
        hostKnows(file, seconds * 1000);
        return file;
    }

    /** The media player that the app made last. */
    public static ShadowMediaPlayer lastPlayer;

    /** The host's media services know nothing of a file until told (Robolectric). */
    public static void hostKnows(File file, int millis) {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** ffprobe's view of the first audio stream: e.g. probe(f, "stream=codec_name,sample_rate"). */
    public static String probe(File file, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                entries, "-of", "csv=p=0", file.getPath()).start();
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    /** The file decoded to mono 16-bit samples. */
    public static short[] samples(File file) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", file.getPath(), "-ac", "1", "-f", "s16le", "-").start();
        byte[] bytes = IOUtils.toByteArray(p.getInputStream());
        p.waitFor();
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return samples;
    }

    /** The player view names the file and plays it. */
    public static void assertPlays(View playerView, File file) {
        assertEquals(file.getName(), ((TextView) ((ViewGroup) playerView).getChildAt(0)).getText().toString());
        assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer.getState());
    }

    /** Picks uri in the chooser that the screen opened at start. */
    public static void pick(Activity screen, Uri uri) {
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Presses OK in the dialog that is showing. */
    public static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers the media store with audio rows id -> file; it has no image rows. */
    public static void mediaStore(Map<String, File> audio) {
        MediaStoreStandIn.audio = audio;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    public static Map<String, File> rows(String id, File file) {
        Map<String, File> rows = new HashMap<>();
        rows.put(id, file);
        return rows;
    }

    /** The host's media store: answers _data and _id of its audio rows by id. */
    public static class MediaStoreStandIn extends ContentProvider {
        static Map<String, File> audio = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = args != null && selection.startsWith("_id") ? args[0] : uri.getLastPathSegment();
            File file = audio.get(id);
            if (uri.getPathSegments().contains("audio") && file != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? file.getPath() : id;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private TestAudio() {
    }
}
