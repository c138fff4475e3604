/*
 * Converts one audio file per incoming intent with an FFmpeg wrapper, reporting progress through a
 * notification and a broadcast. onHandleIntent reads the paths and codec settings from the
 * intent's extras and takes the input's duration as the progress maximum. It then starts the
 * conversion with a callback whose shellOut parses each output line into elapsed milliseconds and
 * whose processComplete posts the final result. A shared-preferences flag named isRunTask is set
 * while output arrives and cleared on completion and in onDestroy. The two notifications share one
 * id per job, so the completion notice takes the progress bar's place.
 */
package com.selrivik.audio.converter.AudioConverter;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.example.mylibrary.FfmpegController;
import com.example.mylibrary.ShellUtils;
import com.selrivik.audio.converter.AudioViewer.MainFileViewer;
import com.selrivik.audio.converter.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class ConvertService extends IntentService {

    private final String TAG = "ServiceMain";
    FfmpegController controller;
    String inputPath;
    String outputPath;
    String cAudioBitrate;
    String cAudioCodec;
    String cAudioChannel;
    String cAudioFrequency;
    /**
     * Input duration in milliseconds, from the media metadata; it is both the notification's
     * progress maximum and the broadcast's "max" extra.
     */
    int max_progress;
    /**
     * Notification id for the current job, from 0 to 999, shared by the progress and completion
     * notifications.
     */
    int randomid;


    //Shared preferences

    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    /**
     * Creates an IntentService whose worker thread is named after this class.
     */
    public ConvertService() {
        super(ConvertService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // Holds the isRunTask flag, which is written on every output line and cleared when the job
        // ends.
        sharedpreferences = getSharedPreferences("TaskPrefernces",
                Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        inputPath = intent.getStringExtra("inputPath");
        outputPath = intent.getStringExtra("outputPath");
        cAudioBitrate = intent.getStringExtra("cAudioBitrate");
        cAudioChannel = intent.getStringExtra("cAudioChannel");
        cAudioCodec = intent.getStringExtra("cAudioCodec");
        cAudioFrequency = intent.getStringExtra("cAudioFrequency");
        // Read before the conversion starts, so every progress update already has its maximum.
        max_progress = getDuration(inputPath);
        //id for unique notification
        Random rand = new Random();
        randomid = rand.nextInt(1000);

        try {
            controller = new FfmpegController(this, getCacheDir());
            // The callback's shellOut receives the tool's output lines, and processComplete
            // receives the exit value once the conversion ends.
            controller.convertAudio(inputPath, cAudioBitrate, cAudioCodec, cAudioChannel, cAudioFrequency, outputPath, new ShellUtils.ShellCallback() {
                @Override
                public void shellOut(String msg) {
                    Log.e(TAG, "progress : " + msg);
                    // Committed again on every output line, not only the first, so the flag stays
                    // true while output keeps arriving.
                    editor.putBoolean("isRunTask", true);
                    editor.commit();
                    //now send progress data

                    int start_progress, end_progress;
                    //time=00:01:20.00
                    start_progress = msg.indexOf("time=");
                    // Only lines holding both markers carry a timestamp; other lines produce no
                    // update.
                    end_progress = msg.indexOf(" bitrate");

                    if (start_progress != -1 && end_progress != -1) {
                        // Adding 5 skips the five characters of "time=", so "time=00:01:20.00
                        // bitrate=..." yields "00:01:20.00".
                        String your_progress = msg.substring(start_progress + 5, end_progress);
                        if (your_progress != "") {
                            try {
                                // In UTC with no date fields, the parsed Date is an offset from
                                // the epoch: "00:01:20.00" gives 80000 ms, the same unit as
                                // max_progress.
                                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss.SSS");
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date d1 = sdf.parse(your_progress);

                                int c_millis = (int) d1.getTime();

                                showNotification(max_progress, c_millis);
                                Log.e(TAG, "progress : " + c_millis);
                                // Each update carries the current and maximum milliseconds
                                // together with outputPath, so a receiver can draw its own bar.
                                Intent c_i = new Intent("com.videocompress.progress.data");
                                c_i.putExtra("isComplete", false);
                                c_i.putExtra("outputPath",outputPath);
                                c_i.putExtra("progress", c_millis);
                                c_i.putExtra("max", max_progress);
                                sendBroadcast(c_i);
                            } catch (ParseException e1) {
                                Log.e(TAG, e1.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void processComplete(int exitValue) {
                    editor.putBoolean("isRunTask", false);
                    editor.commit();
                    Log.i(TAG, "SUCCESS with output : " + exitValue);
                    // The final broadcast has no "progress" extra; receivers tell it apart by
                    // isComplete being true.
                    Intent c_i = new Intent("com.videocompress.progress.data");
                    c_i.putExtra("isComplete", true);
                    c_i.putExtra("outputPath",outputPath);
                    c_i.putExtra("max", max_progress);
                    sendBroadcast(c_i);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    // The progress notification is ongoing and not auto-cancelled, so it is
                    // removed explicitly before the result is posted under the same id.
                    notificationManager.cancel(randomid);
                    // An exit value of 0 counts as success; any other value shows the failure
                    // text.
                    onCompleteNotification(exitValue == 0);
                    // Scanning the output adds the new file to the media store so other apps can
                    // see it.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[] { outputPath }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.v("grokkingandroid",
                                    "file " + path + " was scanned seccessfully: " + uri);
                        }
                    });
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilt and reposted under randomid on every parsed line, so each call replaces the previous
     * bar instead of adding a notification.
     */
    public void showNotification(int max_progress, int current_progress) {

        Intent intent_open = new Intent(this, MainFileViewer.class);
        intent_open.putExtra("FileNameForConvertDialog", outputPath);
        // Request code 0 with FLAG_UPDATE_CURRENT means each call refreshes the extras of the same
        // PendingIntent for this activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent_open, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(false)
                        .setProgress(max_progress, current_progress, false)
                        .setContentText("Your audio is converting......").setContentIntent(contentIntent);
// Gets an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(randomid, mBuilder.build());
    }

    /**
     * Posted under randomid after the progress notification is cancelled; auto-cancel removes it
     * once the user taps it.
     */
    public void onCompleteNotification(boolean success) {

        Intent intent_open = new Intent(this, MainFileViewer.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent_open, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(success ? "Your Audio is ready!" : "Your Audio could not be converted.").setAutoCancel(true).setContentIntent(contentIntent);
// Gets an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(randomid, mBuilder.build());
    }

    /**
     * Returns the track length in milliseconds, for example 215000 for a 3:35 file.
     */
    private int getDuration(String inpath) {

        File file = new File(inpath);

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(file.getAbsolutePath());

        // A file with no duration metadata gives 0, and the conversion still runs.
        String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing duration becomes 0, so the progress maximum is 0 for such files.
        long duration = durationText == null ? 0 : Long.parseLong(durationText);


        // The int cast holds any length below about 24 days of milliseconds.
        return (int) duration;


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This clears the flag even when processComplete never ran, for example after an
        // exception.
        editor.putBoolean("isRunTask", false);
        editor.commit();
    }
}
