/*
 * Lets the user pick one audio file, plays it as a preview, and starts ReverseService to write a
 * reversed copy with the same extension. onCreate loads a banner ad and opens the system chooser.
 * onActivityResult turns the picked URI into a path, or finishes the activity if nothing was
 * picked. mainFunction shows the extension, fills in the name, starts playback and wires the
 * convert and cancel buttons. A convert click builds the output path from the name and the source
 * extension, creates that file, and asks for confirmation. Confirming hands both paths to the
 * service and opens MainFileViewer. Declining deletes the file, but only if this click created it.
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

public class ReverseActivity extends AppCompatActivity {
    Button btn_convert, btn_cancel;
    EditText con_edt_rename;
    MaterialDialog dialog;
    String play_file_path;
    private JcPlayerView player;
    String fileExtension;
    private TextView tvExtention;
    String con_output_file_name, con_output_path;
    /**
     * Holds the result of createNewFile from the latest convert click. The dialog's Cancel reads
     * it to decide whether to delete the file.
     */
    boolean con_output_created;
    public static final String TAG = "Convertaudio.java";
    ArrayList<JcAudio> jcAudios = new ArrayList<>();

    private AdView adView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverse_audio);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Loads a banner into the layout's ad view. onDestroy releases it.
        adView = findViewById(R.id.bannerad_view);
        AppUtils.showBannerAd(adView, ReverseActivity.this);


        player = findViewById(R.id.jcplayer_speedaudio);
        con_edt_rename = findViewById(R.id.edt_rename_convert);
        btn_convert = findViewById(R.id.convert_button);
        btn_cancel = findViewById(R.id.cancle_button);
        tvExtention = findViewById(R.id.extension);

        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 356 is matched again in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Audio"), 356);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result finishes the activity, including a cancelled chooser, because there is
        // no input file.
        if (resultCode == RESULT_OK && requestCode == 356) {

            // Below API level 19 the older resolver is used, otherwise the newer one. The result
            // is then used as a file path.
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
        fileExtension = FilenameUtils.getExtension(play_file_path);

        // Shows the source extension beside the name field, because the output file keeps that
        // extension.
        tvExtention.setText(fileExtension);

        String fileName = FilenameUtils.getName(play_file_path);
        con_edt_rename.setText(fileName);
        // Show the file name without its extension
        con_edt_rename.setText(FilenameUtils.removeExtension(fileName));

        // The picked file is the only track added here, and it starts playing at once.
        jcAudios.add(JcAudio.createFromFilePath(FilenameUtils.getName(play_file_path), play_file_path));
        player.initPlaylist(jcAudios);
        player.playAudio(player.getMyPlaylist().get(0));


        btn_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only an empty name is rejected. Any other text is used as is.
                if (con_edt_rename.getText().toString().length() < 1) {
                    con_edt_rename.setError("Please Enter File Name");

                } else {

                    con_edt_rename.setError(null);

                    con_output_file_name = con_edt_rename.getText().toString();
                    // The output keeps the source extension. For example, "track.wav" renamed to
                    // "track rev" gives the APP_FOLDER_NAME folder on external storage plus "track
                    // rev.wav".
                    con_output_path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME) + "/" + con_output_file_name + "." + fileExtension;

                    Log.e("ReverseAudio", "Output Path :- " + con_output_path);

                    try {
                        // The empty output file is created before the user confirms. An existing
                        // file is left unchanged, and an IOException is only logged. Cancel
                        // removes the file again if it was made here.
                        con_output_created = new File(con_output_path).createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(ReverseActivity.this)
                            .title("Reverse Audio")
                            .content("Are you sure you want reverse this audio ?")
                            .positiveText("OK")
                            .negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    // Only the two paths are passed to the service as extras.
                                    Intent i =new Intent(getApplicationContext(), ReverseService.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                            | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.putExtra("inputPath",play_file_path);
                                    i.putExtra("outputPath",con_output_path);
                                    startService(i);
                                    Toasty.info(getApplicationContext(), "Your Audio in progress. Please check notification.", Toast.LENGTH_LONG, true).show();
                                    // Opens MainFileViewer and closes this screen, so the service
                                    // runs without it.
                                    startActivity(new Intent(getApplicationContext(),MainFileViewer.class));
                                    finish();
                                    AppUtils.viewNowFullScreenAd(getApplicationContext());
                                    AppUtils.showFullScreenAd(getApplicationContext());
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Only a file this click created is deleted, so an existing
                                    // file with the same name is kept.
                                    if (con_output_created) {
                                        new File(con_output_path).delete();
                                    }
                                    dialog.dismiss();
                                }
                            });


                    try {
                        dialog = builder.build();
                        dialog.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Cancel closes the screen without starting any service.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });




    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        // Releases the banner ad and stops the player before the base teardown runs.
        if (adView != null) {
            adView.destroy();
        }
        player.kill();
        super.onDestroy();
    }


}
