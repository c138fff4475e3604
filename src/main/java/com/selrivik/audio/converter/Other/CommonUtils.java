package com.selrivik.audio.converter.Other;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * File helpers for the tool screens and the file viewer.
 */
public class CommonUtils {

    /**
     * Every extension the tools write: the converters' formats. Reverse and speed keep the
     * source's extension, which is one of these for any file the converters made.
     */
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("aac", "mp3", "ac3", "mp2", "ogg", "wma", "wav", "m4a");

    /**
     * A file: Uri gives its path; a content Uri gives its MediaStore _data column.
     */
    public static String getPathForLowerVersion(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return getDataColumn(context, uri, null, null);
    }

    /**
     * Besides what getPathForLowerVersion reads, resolves the document Uris of the external
     * storage ("primary:Music/a.mp3") and media ("audio:42") document providers.
     */
    public static String getPathForHigherVersion(Context context, Uri uri) {
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            return getDataColumn(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
        }
        return getPathForLowerVersion(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds the audio files directly inside dir to list.
     */
    public static void listFilesAudio(String dir, List<File> list) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && AUDIO_EXTENSIONS.contains(FilenameUtils.getExtension(file.getName()).toLowerCase(Locale.US))) {
                list.add(file);
            }
        }
    }

    public static String getFileSize(String path) {
        return FileUtils.byteCountToDisplaySize(new File(path).length());
    }

    /**
     * Duration as "mm:ss", or "h:mm:ss" from an hour on. A file with no duration yet, such as the
     * empty output of a running job, gives "00:00".
     */
    public static String getAudioDurationFileInfo(Context context, String path) {
        long millis = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                millis = Long.parseLong(duration);
            }
            retriever.release();
        } catch (RuntimeException | IOException e) {
            // An empty or unfinished file has no readable header yet.
        }
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Last-modified time in the "dd/MM/yyyy hh:mm a" pattern that the file viewer's sort parses.
     */
    public static String getFileCreatedDate(String path) {
        return new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(new File(path).lastModified()));
    }
}
