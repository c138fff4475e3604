/*
 * Runs one audio-reversal job for each queued intent on the IntentService worker thread. It reads
 * the input and output paths from the intent, takes the input's duration as the progress maximum,
 * and passes both paths to FfmpegController.reverseAudio with a callback. Each tool output line is
 * scanned for an elapsed time, which advances an ongoing notification and is broadcast together
 * with the maximum. On completion it broadcasts a final message, replaces the notification with a
 * result notice and asks the media scanner to index the output. A shared preference flag,
 * isRunTask, is set while output arrives and cleared on completion and on destroy.
 */
package com.selrivik.audio.converter.AudioConverter;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import java.util.Random;
import java.util.TimeZone;

/**
 * The fields hold the current job's state. An IntentService handles intents one after another, so
 * each call to onHandleIntent overwrites them before they are used.
 */
public class ReverseService extends IntentService {
    private final String TAG = "ServiceMain";
    FfmpegController controller;
    String inputPath;
    String outputPath;
    /**
     * Notification id from 0 to 999, drawn anew for each job. The progress notice and the result
     * notice share it.
     */
    int randomid;
    /**
     * Input duration in milliseconds. It is the maximum of the notification bar and goes out as
     * the max extra in every broadcast.
     */
    int max_progress;

    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    public ReverseService() {
        super(ReverseService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The isRunTask flag in this preference file is written by the callbacks and by onDestroy,
        // so the editor must exist before the job starts.
        sharedpreferences = getSharedPreferences("TaskPrefernces", MODE_PRIVATE);
        editor = sharedpreferences.edit();

        inputPath = intent.getStringExtra("inputPath");
        outputPath = intent.getStringExtra("outputPath");

        // Read before the job so that every progress message already carries the maximum. An input
        // without duration metadata gives 0 here.
        max_progress = getDuration(inputPath);

        Random rand = new Random();
        randomid = rand.nextInt(1000);

        try {
            controller = new FfmpegController(this, getCacheDir());
            // shellOut may be called many times as the tool reports. If the controller throws, no
            // completion broadcast is sent, and only onDestroy clears the flag.
            controller.reverseAudio(inputPath, outputPath, new ShellUtils.ShellCallback() {
                @Override
                public void shellOut(String msg) {
                    Log.e(TAG, "progress : " + msg);
                    // Written on every output line, so the flag stays true for as long as output
                    // keeps arriving.
                    editor.putBoolean("isRunTask", true);
                    editor.commit();
                    // Only lines holding both markers carry a timestamp. Other lines are only
                    // logged.
                    int start_index = msg.indexOf("time=");
                    int last_index = msg.indexOf(" bitrate");
                    if (start_index != -1 && last_index != -1) {
                        // Skips the five characters of time= and stops before the space ahead of
                        // bitrate. A line with time=00:00:05.000 bitrate=... yields 00:00:05.000.
                        String time = msg.substring(start_index + 5, last_index);
                        if (time != "") {
                            try {
                                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss.SSS");
                                // With UTC, the parsed date's epoch milliseconds equal the time of
                                // day. The timestamp therefore becomes elapsed milliseconds on the
                                // same scale as max_progress.
                                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                                int c_millis = (int) formatter.parse(time).getTime();
                                showNotification(max_progress, c_millis);
                                Log.e(TAG, "progress : " + c_millis);
                                // Progress broadcast for any listening screen, and the receiver
                                // must register this exact action string. isComplete false marks
                                // it as an intermediate update.
                                Intent c_i = new Intent("com.videocompress.progress.data");
                                c_i.putExtra("isComplete", false);
                                c_i.putExtra("outputPath", outputPath);
                                c_i.putExtra("progress", c_millis);
                                c_i.putExtra("max", max_progress);
                                sendBroadcast(c_i);
                            } catch (ParseException e) {
                                // A time that does not fit the pattern drops only this line. The
                                // job keeps running.
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }

                }

                @Override
                public void processComplete(int exitValue) {
                    // Cleared before the broadcast, so a receiver that reads the flag on the
                    // completion message already sees the job as finished.
                    editor.putBoolean("isRunTask", false);
                    editor.commit();
                    Log.i(TAG, "SUCCESS with output : " + exitValue);

                    // The completion message carries no progress extra. isComplete true is what
                    // marks it.
                    Intent c_i = new Intent("com.videocompress.progress.data");
                    c_i.putExtra("isComplete", true);
                    c_i.putExtra("outputPath", outputPath);
                    c_i.putExtra("max", max_progress);
                    sendBroadcast(c_i);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    // Removes the ongoing progress notice, which the user cannot swipe away,
                    // before the result notice is posted under the same id.
                    notificationManager.cancel(randomid);

                    // An exit value of 0 counts as success. Any other value gives the failure
                    // text.
                    onCompleteNotification(exitValue == 0);
                    // Indexing the output lets media apps list the new file. The callback only
                    // logs the resulting content uri.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputPath},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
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
     * Reposted under the same id for each parsed time line, so one notification's bar advances
     * instead of new ones piling up. Tapping it opens the file viewer with the output path as an
     * extra.
     */
    public void showNotification(int max, int current) {
        Intent intent_open = new Intent(this, MainFileViewer.class);
        intent_open.putExtra("FileNameForConvertDialog", outputPath);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent_open,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(false)
                        .setProgress(max, current, false)
                        .setContentText("Your audio is processing......")
                        .setContentIntent(contentIntent);

        // Get an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Build the notification and issues it with notification manager.

        notifyMgr.notify(randomid, mBuilder.build());
    }

    /**
     * Unlike the progress notice, this one auto-cancels and so disappears when tapped. It opens
     * the file viewer without the output path extra.
     */
    public void onCompleteNotification(boolean success) {
        Intent intent_open = new Intent(this, MainFileViewer.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent_open,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(success ? "Your Reverse Audio is ready!" : "Your Audio could not be reversed.")
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        // Get an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Build the notification and issues it with notification manager.

        notifyMgr.notify(randomid, mBuilder.build());
    }

    /**
     * Reads the container's duration in milliseconds. A file without a readable duration gives 0,
     * and the job still runs.
     */
    private int getDuration(String inpath) {
        long milliseconds = 0;
        File file = new File(inpath);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (duration != null) {
            milliseconds = Long.parseLong(duration);
        }
        // The cast keeps values up to 2147483647 ms, about 24.8 days. Longer durations would wrap
        // around.
        return (int) milliseconds;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs once the service stops after its queued work. The flag is therefore cleared even
        // when the job threw before reporting completion.
        editor.putBoolean("isRunTask", false);
        editor.commit();
    }
}
