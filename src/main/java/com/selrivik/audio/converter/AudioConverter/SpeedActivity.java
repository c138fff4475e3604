/*
 * Lets the user pick an audio file, preview it, choose a playback speed between 0.5x and 2.0x and
 * name the result, then hands the job to SpeedService. onCreate launches the system picker at
 * once. The picker's result resolves a file path, and only then does mainFunction wire up the seek
 * bar, player and buttons, so all of them depend on a successful pick. Confirming creates the
 * output file in the app folder and starts the service with the input path, output path and speed
 * as text. It then opens the file viewer and closes this screen.
 */
package com.selrivik.audio.converter.AudioConverter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.jean.jcplayer.JcAudio;
import com.example.jean.jcplayer.JcPlayerView;
import com.google.android.gms.ads.AdView;
import com.selrivik.audio.converter.AudioViewer.MainFileViewer;
import com.selrivik.audio.converter.Other.CommonUtils;
import com.selrivik.audio.converter.Other.MyConstants;
import com.selrivik.audio.converter.R;
import com.selrivik.audio.converter.admanage.AppUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SpeedActivity extends AppCompatActivity {

    JcPlayerView player;
    ArrayList<JcAudio> jcAudios = new ArrayList<>();

    EditText con_edt_rename;
    Button btn_convert, btn_cancel;

    MaterialDialog dialog;
    /**
     * State of the current pick. play_file_path is set in onActivityResult and read by
     * mainFunction and by the convert button.
     */
    String con_output_path, con_output_file_name, play_file_path, fileExtension;
    /**
     * True only when the convert click itself created the output file, so Cancel never deletes a
     * file that existed before.
     */
    boolean con_output_created;

    public static final String TAG = "Convertaudio.java";
    private SeekBar seekBar;
    private TextView tvSpeedDisplay;
    /**
     * Speed sent to the service as a multiple of normal speed. It stays 1.0 unless the bar is
     * moved and released.
     */
    private double speedOfFile = 1.0;
    private TextView tvExtention;
    private AdView adView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_audio);
        // The up arrow this shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = findViewById(R.id.bannerad_view);
        AppUtils.showBannerAd(adView, SpeedActivity.this);

        seekBar = findViewById(R.id.speed_seek_bar);
        tvSpeedDisplay = findViewById(R.id.speed_display);
        player = findViewById(R.id.jcplayer_speedaudio);

        con_edt_rename = findViewById(R.id.edt_rename_convert);
        btn_convert = findViewById(R.id.convert_button);
        btn_cancel = findViewById(R.id.cancle_button);
        tvExtention = findViewById(R.id.extension);

        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 356 ties the answer back to onActivityResult. The views are looked up first
        // so that mainFunction can use them later.
        startActivityForResult(Intent.createChooser(intent, "Select Audio"), 356);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, including a cancelled picker, closes the screen without setting up
        // the player.
        if (resultCode == RESULT_OK && requestCode == 356) {
            // Devices below API 19 resolve the returned content uri through a different helper
            // than newer ones. Both helpers yield a file system path.
            if (MyConstants.currentapiVersion < 19) {
                play_file_path = CommonUtils.getPathForLowerVersion(getApplicationContext(), data.getData());
            } else {
                play_file_path = CommonUtils.getPathForHigherVersion(getApplicationContext(), data.getData());
            }

            mainFunction();
        } else {
            finish();
        }
    }

    public void mainFunction() {

        // Progress from 0 to 150 is shifted by 50 and divided by 100, so 0 gives 0.5x, 50 gives
        // 1.0x and 150 gives 2.0x.
        seekBar.setMax(150);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last value seen while dragging. It lives in the listener so the release
            // handler can copy it.
            double progressChangedValue = 1.0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dividing by 100.00 keeps the fraction, so progress 75 gives (75 + 50) / 100 =
                // 1.25.
                progressChangedValue = (progress + 50) / 100.00;
                tvSpeedDisplay.setText(progressChangedValue + " x");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tvSpeedDisplay.setText(progressChangedValue + " x");
                // speedOfFile changes only when the bar is released. Until then it keeps 1.0x,
                // where the bar starts.
                speedOfFile = progressChangedValue;
            }
        });

        // For /music/song.mp3, the extension is mp3 and the field ends up showing song. The output
        // keeps the input's extension.
        fileExtension = FilenameUtils.getExtension(play_file_path);
        tvExtention.setText(fileExtension);
        String fileName = FilenameUtils.getName(play_file_path);
        con_edt_rename.setText(fileName);
        con_edt_rename.setText(FilenameUtils.removeExtension(fileName));

        // The playlist has one item, so index 0 is the picked file and playback starts straight
        // away.
        jcAudios.add(JcAudio.createFromFilePath(fileName, play_file_path));
        player.initPlaylist(jcAudios);
        player.playAudio(player.getMyPlaylist().get(0));

        btn_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is refused with an error on the field. No file is made and no
                // dialog is shown.
                if (con_edt_rename.getText().toString().length() < 1) {
                    con_edt_rename.setError("Please Enter File Name");
                } else {
                    con_edt_rename.setError(null);
                    con_output_file_name = con_edt_rename.getText().toString();
                    // The output goes into the app folder on external storage, using the typed
                    // name plus the input's extension.
                    con_output_path = Environment
                            .getExternalStorageDirectory()
                            + "/"
                            + getResources().getString(R.string.APP_FOLDER_NAME)
                            + "/"
                            + con_output_file_name + "."
                            + fileExtension;

                    Log.e("ReverseAudio", "Output Path :- " + con_output_path);
                    try {
                        File f = new File(con_output_path);
                        // Creates the empty output file before the service runs. An existing file
                        // is left as is, and a failure is only logged. Cancel removes the file
                        // again if it was made here.
                        con_output_created = f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The service starts only from OK. Cancel removes the file made above and
                    // leaves the screen open for another try.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SpeedActivity.this)
                            .title("Change Speed")
                            .content("Are you sure you want change speed of this audio ?")
                            .positiveText("OK")
                            .negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Intent i = new Intent(getApplicationContext(), SpeedService.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.putExtra("inputPath", play_file_path);
                                    i.putExtra("outputPath", con_output_path);
                                    // The speed travels as text, so 1.25 becomes "1.25", which
                                    // SpeedService passes on to the controller unchanged.
                                    i.putExtra("speed", "" + speedOfFile);
                                    startService(i);
                                    Toasty.info(getApplicationContext(), "Your Audio in progress. Please check notification.", Toast.LENGTH_LONG, true).show();
                                    // The file viewer opens and this screen finishes right after
                                    // the service starts, so progress is followed through the
                                    // notification.
                                    startActivity(new Intent(getApplicationContext(), MainFileViewer.class));
                                    finish();
                                    AppUtils.viewNowFullScreenAd(getApplicationContext());
                                    AppUtils.showFullScreenAd(getApplicationContext());
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (con_output_created) {
                                        new File(con_output_path).delete();
                                    }
                                    dialog.dismiss();
                                }
                            });

                    // Building and showing the dialog is wrapped so that a failure is only logged.
                    try {
                        dialog = builder.build();
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without creating any file.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow has an action. Every item is reported as handled because true is
        // returned for all of them.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the banner ad and stops the preview player before the activity goes away.
        if (adView != null) {
            adView.destroy();
        }
        player.kill();
        super.onDestroy();
    }
}
