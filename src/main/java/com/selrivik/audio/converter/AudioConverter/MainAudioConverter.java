/*
 * Lets the user pick one audio file, plays it as a preview, and hands a format conversion to
 * ConvertService. onCreate wires the five format radio buttons and opens the system chooser at
 * once. onActivityResult turns the picked URI into a file path, or finishes the activity if
 * nothing was picked. mainFunction then hides the button for the source format, fills in an output
 * name, starts playback and installs the convert handler. The chosen target format is kept in
 * test_Format by onCheckedChanged, and the convert click reads it with the name field to build the
 * output path before a confirm dialog starts the service.
 */
package com.selrivik.audio.converter.AudioConverter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.jean.jcplayer.JcAudio;
import com.example.jean.jcplayer.JcPlayerView;
import com.selrivik.audio.converter.Other.CommonUtils;
import com.selrivik.audio.converter.Other.MyConstants;
import com.selrivik.audio.converter.R;
import com.selrivik.audio.converter.admanage.AppUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the checked-change listener for all five format radio buttons. Checking one button
 * unchecks the other four.
 */
public class MainAudioConverter extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    TextInputLayout con_edt_rename;
    Button btn_convert;
    RadioButton btn_aac, btn_mp3, btn_m4a, btn_wav, btn_wma;
    /**
     * Source extension with its leading dot, such as ".mp3". It is set in mainFunction.
     */
    String cov_play_file_extension;
    /**
     * Target extension without a dot. It stays null until a radio button is checked, and the
     * convert click tests for that first.
     */
    String test_Format;
    MaterialDialog dialog;
    Intent i_getData;
    String fileExtension;
    /**
     * File path resolved from the chooser result. Every later step reads it: extension checks, the
     * name field, the player and the service extras.
     */
    String play_file_path;
    Cursor cursor;
    ArrayList<String> audioList;
    private JcPlayerView player;
    File f1;
    /**
     * Both are rebuilt on each valid convert click and passed to the service.
     */
    String con_output_path, con_output_file_name;
    Runnable runnable;
    Handler h = new Handler();
    int delay = 5000;
    public static final String TAG = "Convertaudio.java";

    /**
     * Playlist handed to the player. mainFunction adds the picked file to it.
     */
    ArrayList<JcAudio> jcAudios = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its font settings to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_audio_faster);
        // Shows the up arrow, which onOptionsItemSelected treats as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        player = findViewById(R.id.jcplayer);
        btn_aac = findViewById(R.id.radio_aac);
        btn_mp3 = findViewById(R.id.radio_mp3);
        btn_m4a = findViewById(R.id.radio_m4a);
        btn_wma = findViewById(R.id.radio_wma);
        btn_wav = findViewById(R.id.radio_wav);

        con_edt_rename = findViewById(R.id.edt_rename_convert);

        btn_convert = findViewById(R.id.convert);

        // All five buttons report to onCheckedChanged, which records the selected format.
        btn_aac.setOnCheckedChangeListener(this);
        btn_mp3.setOnCheckedChangeListener(this);
        btn_m4a.setOnCheckedChangeListener(this);
        btn_wma.setOnCheckedChangeListener(this);
        btn_wav.setOnCheckedChangeListener(this);


        // Opens the system chooser for any audio type right away. Request code 356 is matched
        // again in onActivityResult.
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Audio"), 356);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result finishes the activity, because there is no file to work on. This
        // includes the user cancelling the chooser.
        if (resultCode == RESULT_OK && requestCode == 356) {

            // Below API level 19 the older resolver is used, otherwise the newer one. Either
            // result is then treated as a plain file path.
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
        // getExtension returns the text after the last dot, so "/music/song.mp3" gives "mp3". The
        // comparisons below are exact, so only a lower-case match hides a button.
        fileExtension = FilenameUtils.getExtension(play_file_path);

        // The source format is not offered as a target
        if (fileExtension.equals("mp3")) {
            btn_mp3.setVisibility(View.GONE);
        }
        if (fileExtension.equals("aac")) {
            btn_aac.setVisibility(View.GONE);
        }
        if (fileExtension.equals("m4a")) {
            btn_m4a.setVisibility(View.GONE);
        }
        if (fileExtension.equals("wma")) {
            btn_wma.setVisibility(View.GONE);
        }
        if (fileExtension.equals("wav")) {
            btn_wav.setVisibility(View.GONE);
        }


        String fileName = FilenameUtils.getName(play_file_path);
        // For "/music/song.mp3" this gives ".mp3".
        cov_play_file_extension = "." + FilenameUtils.getExtension(fileName);

        // Removes the dotted extension from the name, so "song.mp3" becomes "song" and the field
        // is filled with "song 1". replace removes every occurrence of ".mp3" in the name, not
        // only the last one.
        String nameWithoutExtension = FilenameUtils.getName(play_file_path).replace("." + FilenameUtils.getExtension(play_file_path), "");
        con_edt_rename.getEditText().setText(nameWithoutExtension + " 1");

        // The picked file is the only track added here, and it starts playing at once.
        jcAudios.add(JcAudio.createFromFilePath(FilenameUtils.getName(play_file_path), play_file_path));
        player.initPlaylist(jcAudios);
        player.playAudio(player.getMyPlaylist().get(0));


        // The listener is attached only after a file is resolved, so the button does nothing
        // before that.
        btn_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order: a format must be chosen, then the name must be non-empty.
                // The dialog is shown only when both pass.
                if (test_Format == null) {
                    Toasty.warning(getApplicationContext(), "Please select convert format.", Toast.LENGTH_SHORT, true).show();

                } else if (con_edt_rename.getEditText().getText().toString().length() < 1) {
                    con_edt_rename.getEditText().setError("Please Enter File Name");

                } else {

                    // Clears any earlier name error once the input is valid.
                    con_edt_rename.getEditText().setError(null);

                    con_output_file_name = con_edt_rename.getEditText().getText().toString();
                    // For example, the name "song 1" with format "wav" gives external storage,
                    // then the APP_FOLDER_NAME folder, then "song 1.wav".
                    con_output_path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME) + "/" + con_output_file_name + "." + test_Format;

                    Log.e("ReverseAudio", "Output Path :- " + con_output_path);

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(MainAudioConverter.this)
                            .title("Do You Want to Convert Audio into ." + test_Format + "?")
                            .content(FilenameUtils.getName(play_file_path) + " to " + test_Format)
                            .positiveText("OK")
                            .negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {


                                    // The service gets everything it needs as extras: the input
                                    // path, the output path and the target format.
                                    Intent i_service = new Intent(getApplicationContext(), ConvertService.class);
                                    i_service.putExtra("inputPath", play_file_path);
                                    i_service.putExtra("outputPath", con_output_path);
                                    i_service.putExtra("selectedFormat", test_Format);

                                    Log.e("ReverseAudio", "intent inputPath " + play_file_path);
                                    Log.e("ReverseAudio", "intent outputPath " + con_output_path);
                                    Log.e("ReverseAudio", "intent Selected Format " + test_Format);


                                    startService(i_service);

                                    Toasty.info(getApplicationContext(), "Your video in progress. Please check notification.", Toast.LENGTH_LONG, true).show();

                                    // The activity finishes right after the service starts, so the
                                    // conversion goes on without this screen. onDestroy then stops
                                    // the preview player.
                                    finish();
                                    AppUtils.viewNowFullScreenAd(getApplicationContext());
                                    AppUtils.showFullScreenAd(getApplicationContext());

                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            });


                    // Any exception from building or showing the dialog is only printed, and the
                    // user stays on the form.
                    try {
                        dialog = builder.build();
                        dialog.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow has an action. Every item returns true, which marks the event as
        // consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }


    /**
     * Queries the media store for entries flagged as music. Each row is stored as one string of
     * six columns joined with "||", in projection order: id, artist, title, data path, display
     * name, duration.
     */
    public void fetchAllAudio() {
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION
        };
        // managedQuery ties the cursor's lifecycle to this activity.
        cursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);

        audioList = new ArrayList<String>();

        while (cursor.moveToNext()) {
            audioList.add(cursor.getString(0) + "||" + cursor.getString(1) + "||" + cursor.getString(2) + "||" + cursor.getString(3) + "||" + cursor.getString(4) + "||" + cursor.getString(5));
        }

        Log.e("AudioList", "" + audioList.size());


    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Uncheck events are ignored, so test_Format keeps the last checked format. Calling
        // setChecked(false) on the other buttons fires this method again with isChecked false, and
        // that call stops here.
        if (isChecked) {
            switch (compoundButton.getId()) {
                // Each case records its format and unchecks the other four buttons.
                case R.id.radio_aac: {
                    test_Format = "aac";
                    btn_m4a.setChecked(false);
                    btn_mp3.setChecked(false);
                    btn_wav.setChecked(false);
                    btn_wma.setChecked(false);
                    break;
                }

                case R.id.radio_mp3: {
                    test_Format = "mp3";
                    btn_m4a.setChecked(false);
                    btn_aac.setChecked(false);
                    btn_wav.setChecked(false);
                    btn_wma.setChecked(false);

                    break;
                }
                case R.id.radio_m4a: {
                    test_Format = "m4a";
                    btn_aac.setChecked(false);
                    btn_mp3.setChecked(false);
                    btn_wav.setChecked(false);
                    btn_wma.setChecked(false);
                    break;
                }
                case R.id.radio_wma: {
                    test_Format = "wma";
                    btn_m4a.setChecked(false);
                    btn_mp3.setChecked(false);
                    btn_wav.setChecked(false);
                    btn_aac.setChecked(false);
                    break;
                }
                case R.id.radio_wav: {
                    test_Format = "wav";
                    btn_m4a.setChecked(false);
                    btn_mp3.setChecked(false);
                    btn_aac.setChecked(false);
                    btn_wma.setChecked(false);
                    break;
                }
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the preview playback when the activity goes away.
        player.kill();
    }
}
