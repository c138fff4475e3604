/*
 * Runs one speed-change job for each queued intent on the IntentService worker thread. It reads
 * the input path, output path and speed text from the intent, takes the input's duration as the
 * progress maximum, and calls FfmpegController.speedAudio with a callback. Elapsed times parsed
 * from the tool's output lines update an ongoing notification and are broadcast with the maximum.
 * On completion it sends a final broadcast, swaps the progress notice for a result notice and asks
 * the media scanner to index the output. The isRunTask preference flag is set while output arrives
 * and cleared on completion and on destroy.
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
 * Per-job state. Queued intents are handled one at a time, so each onHandleIntent call overwrites
 * these fields before use.
 */
public class SpeedService extends IntentService {

    private final String TAG = "ServiceMain";
    FfmpegController controller;
    String inputPath;
    String outputPath;
    /**
     * Speed multiple as text, taken from the intent and passed to the controller as is.
     */
    String speed;
    /**
     * Notification id from 0 to 999, drawn per job and shared by the progress and result notices.
     */
    int randomid;
    /**
     * Input duration in milliseconds. It is the bar maximum and the max extra of every broadcast.
     */
    int max_progress;

    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    public SpeedService() {
        super(SpeedService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // The editor must exist before the job starts, because the callbacks and onDestroy write
        // the isRunTask flag through it.
        sharedpreferences = getSharedPreferences("TaskPrefernces", MODE_PRIVATE);
        editor = sharedpreferences.edit();

        inputPath = intent.getStringExtra("inputPath");
        outputPath = intent.getStringExtra("outputPath");
        speed = intent.getStringExtra("speed");

        // Read up front so that every progress message carries the maximum. A file without
        // duration metadata gives 0.
        max_progress = getDuration(inputPath);

        Random rand = new Random();
        randomid = rand.nextInt(1000);

        try {
            controller = new FfmpegController(this, getCacheDir());
            // If construction or the call throws, the exception is only printed, no completion
            // broadcast goes out, and onDestroy alone resets the flag.
            controller.speedAudio(inputPath, speed, outputPath, new ShellUtils.ShellCallback() {
                @Override
                public void shellOut(String msg) {
                    Log.e(TAG, "progress : " + msg);
                    // Set on every output line, which keeps the flag true while the tool is still
                    // reporting.
                    editor.putBoolean("isRunTask", true);
                    editor.commit();
                    int start_index = msg.indexOf("time=");
                    int last_index = msg.indexOf(" bitrate");
                    // Both markers must be present for a line to carry a timestamp. Any other line
                    // is only logged.
                    if (start_index != -1 && last_index != -1) {
                        // Offset 5 skips time=, and the end stops before the space ahead of
                        // bitrate. For time=00:00:05.000 bitrate=..., the result is 00:00:05.000.
                        String time = msg.substring(start_index + 5, last_index);
                        if (time != "") {
                            try {
                                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss.SSS");
                                // UTC makes the parsed date's epoch milliseconds equal the time of
                                // day, which gives elapsed milliseconds comparable to
                                // max_progress.
                                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                                int c_millis = (int) formatter.parse(time).getTime();
                                showNotification(max_progress, c_millis);
                                Log.e(TAG, "progress : " + c_millis);
                                // Intermediate progress broadcast. Receivers must register this
                                // action string, and isComplete false tells them more updates
                                // follow.
                                Intent c_i = new Intent("com.videocompress.progress.data");
                                c_i.putExtra("isComplete", false);
                                c_i.putExtra("outputPath", outputPath);
                                c_i.putExtra("progress", c_millis);
                                c_i.putExtra("max", max_progress);
                                sendBroadcast(c_i);
                            } catch (ParseException e) {
                                // A time that fails to parse skips this line only.
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }

                }

                @Override
                public void processComplete(int exitValue) {
                    // Cleared before the final broadcast so that a receiver checking the flag then
                    // sees no running task.
                    editor.putBoolean("isRunTask", false);
                    editor.commit();
                    Log.i(TAG, "SUCCESS with output : " + exitValue);

                    // Carries no progress extra. isComplete true marks the end.
                    Intent c_i = new Intent("com.videocompress.progress.data");
                    c_i.putExtra("isComplete", true);
                    c_i.putExtra("outputPath", outputPath);
                    c_i.putExtra("max", max_progress);
                    sendBroadcast(c_i);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    // Removes the non-dismissable progress notice before the result notice reuses
                    // the id.
                    notificationManager.cancel(randomid);

                    // Exit value 0 selects the success text. Anything else selects the failure
                    // text.
                    onCompleteNotification(exitValue == 0);
                    // Registers the output with the media store so that media apps can find it.
                    // The listener only logs the content uri.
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
     * Posted again for each parsed time under the same id, so a single notification's bar moves
     * forward. Tapping opens the file viewer with the output path.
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
     * Auto-cancels when tapped, and it opens the file viewer with no output path extra.
     */
    public void onCompleteNotification(boolean success) {
        Intent intent_open = new Intent(this, MainFileViewer.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent_open,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(success ? "Your Audio Speed chnaged and is ready!" : "Your Audio speed could not be changed.")
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        // Get an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Build the notification and issues it with notification manager.

        notifyMgr.notify(randomid, mBuilder.build());
    }

    /**
     * Duration in milliseconds from the file's metadata. A file without a readable duration gives
     * 0, and the job still runs.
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
        // Durations above 2147483647 ms, about 24.8 days, would wrap in this cast.
        return (int) milliseconds;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called once the service stops after its queued work, so the flag is reset even if the
        // job never reported completion.
        editor.putBoolean("isRunTask", false);
        editor.commit();
    }
}
