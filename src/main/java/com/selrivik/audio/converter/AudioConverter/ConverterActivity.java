/*
 * Lets the user pick one audio file, previews it, and collects output settings before passing the
 * conversion to ConvertService. onCreate opens the system picker. onActivityResult resolves the
 * picked path, reads the file's audio info into clip, then sets up the preview player, the rename
 * field and four spinners. The spinner listeners write the chosen codec, extension, bitrate,
 * channel count and sample rate into shared fields. The convert button reads those fields to build
 * the output path and the service intent.
 */
package com.selrivik.audio.converter.AudioConverter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.jean.jcplayer.JcAudio;
import com.example.jean.jcplayer.JcPlayerView;
import com.example.mylibrary.Clip;
import com.example.mylibrary.FfmpegController;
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
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ConverterActivity extends AppCompatActivity {

    public static final String TAG = "Convertaudio.java";
    ArrayList<JcAudio> jcAudios = new ArrayList<>();
    Cursor cursor;
    String play_file_path;
    String cov_play_file_extension, fileExtension, con_output_file_name, con_output_path;

    private JcPlayerView player;
    private AdView adView;
    /**
     * Parallel arrays filled by CompleteList, where one index gives the spinner title, the ffmpeg
     * codec name and the output extension, so all three must keep the same order and length.
     */
    private String aCodecs[];
    private String aCodecTitles[];
    private String aOutputFormat[];
    /**
     * Bitrate is held as a bare number and gets its unit only when the intent is built.
     * test_Format stays null until a codec is selected, and the convert button checks that first.
     */
    String cAudioBitrate = "32", cAudioChannel, cAudioCodec, cAudioFrequency, test_Format;
    private ArrayList<String> bitrateList;
    EditText con_edt_rename;
    private ArrayAdapter<String> bitrateAdapter;
    ArrayList<String> audioList;
    Button btn_convert, btn_cancel;
    MaterialDialog dialog;
    /**
     * Holds the result of createNewFile, which is false when a file already exists at the output
     * path, so Cancel then leaves that file alone.
     */
    boolean con_output_created;
    /**
     * Audio info of the picked file, read by the "Same as original" entries of the frequency and
     * channel spinners.
     */
    private Clip clip;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so the views this activity inflates pick up its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.convert_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = findViewById(R.id.bannerad_view);
        AppUtils.showBannerAd(adView, this);

        player = findViewById(R.id.jcplayer);
        con_edt_rename = findViewById(R.id.edt_rename_convert);
        btn_convert = findViewById(R.id.convert_button);
        btn_cancel = findViewById(R.id.cancle_button);

        // The codec arrays are filled before the picker opens, so they exist when
        // initAudioCodecSpinner runs from onActivityResult.
        CompleteList();

        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 356 is the one onActivityResult checks, and any other outcome, including a
        // cancelled pick, finishes the activity.
        startActivityForResult(Intent.createChooser(intent, "Select Audio"), 356);

    }

    /**
     * Asks FfmpegController for the picked file's audio info, and must run before the frequency
     * and channel listeners read clip.
     */
    private void getAudioInfo() {
        // If the read fails, the clip stays empty, and "Same as original" leaves rate and channels
        // to ffmpeg.
        clip = new Clip(play_file_path);
        try {
            FfmpegController controller = new FfmpegController(this, getCacheDir());
            clip = controller.getInfo(new Clip(play_file_path));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 356) {
            // The picker returns a content URI, which is turned into a file path, with a separate
            // helper below API 19.
            if (MyConstants.currentapiVersion < 19) {
                play_file_path = CommonUtils.getPathForLowerVersion(getApplicationContext(), data.getData());
            } else {
                play_file_path = CommonUtils.getPathForHigherVersion(getApplicationContext(), data.getData());
            }

            // Order matters here: clip is filled before any spinner listener can read it, and the
            // bitrate spinner is built before the codec spinner, whose listener edits bitrateList
            // and bitrateAdapter.
            getAudioInfo();
            mainFunction();
            initAudioBitrateSpinner();
            initAudioCodecSpinner();
            initAudioChannelSpinner();
            initFrequencySpinner();
        } else {
            finish();
        }
    }

    public void mainFunction() {

        // The rename field gets the name without its extension: "/x/song.mp3" gives "song", and a
        // name without an extension stays whole.
        fileExtension = FilenameUtils.getExtension(play_file_path);

        String fileName = FilenameUtils.getName(play_file_path);
        cov_play_file_extension = FilenameUtils.getExtension(fileName);
        con_edt_rename.setText(FilenameUtils.removeExtension(fileName));

        // The picked file is appended to the playlist, and the playlist's first entry starts
        // playing at once as a preview.
        jcAudios.add(JcAudio.createFromFilePath(FilenameUtils.getName(play_file_path), play_file_path));
        player.initPlaylist(jcAudios);
        player.playAudio(player.getMyPlaylist().get(0));

        btn_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a missing format shows a warning toast, then an empty name
                // sets an error on the field, and only when both pass is the output path built.
                if (test_Format == null) {
                    Toasty.warning(getApplicationContext(), "Please select convert format.", Toast.LENGTH_SHORT, true).show();
                } else if (con_edt_rename.getText().toString().length() < 1) {
                    con_edt_rename.setError("Please Enter File Name");
                } else {
                    con_edt_rename.setError(null);
                    con_output_file_name = con_edt_rename.getText().toString();
                    // test_Format already holds the dot, so the name song with MP3 chosen gives a
                    // path ending in the app folder as song.mp3.
                    con_output_path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME) + "/" + con_output_file_name + test_Format;
                    Log.e("ReverseAudio", "Output Path :- " + con_output_path);

                    try {
                        // The empty output file is created here, before the confirmation dialog is
                        // shown. Cancel removes it again if it was made here.
                        con_output_created = new File(con_output_path).createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(ConverterActivity.this)
                            .title("Do You Want to Convert Audio into " + test_Format + "?")
                            .content(FilenameUtils.getName(play_file_path) + " to " + test_Format)
                            .positiveText("OK")
                            .negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    // The service gets the input and output paths plus the four
                                    // settings as string extras, with the bitrate sent as "128k"
                                    // when 128 is chosen.
                                    Intent i = new Intent(getApplicationContext(), ConvertService.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.putExtra("inputPath", play_file_path);
                                    i.putExtra("outputPath", con_output_path);
                                    i.putExtra("cAudioBitrate", cAudioBitrate + "k");
                                    i.putExtra("cAudioChannel", cAudioChannel);
                                    i.putExtra("cAudioCodec", cAudioCodec);
                                    i.putExtra("cAudioFrequency", cAudioFrequency);
                                    startService(i);

                                    Toasty.info(getApplicationContext(), "Your Audio in progress. Please check notification.", Toast.LENGTH_LONG, true).show();
                                    // After the service starts, the file list screen opens and
                                    // this activity finishes, and the ad calls that follow use the
                                    // application context.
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
                    // An exception while building or showing the dialog is only printed, and the
                    // click then ends with no dialog.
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
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up button acts as Back, and true is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // The banner ad is destroyed along with the activity when one was found.
        if (adView != null)
            adView.destroy();
        player.kill();
        super.onDestroy();
    }

    public void CompleteList() {
        // Example: position 4 maps to title OGG, codec libvorbis and extension .ogg. The codec
        // listener relies on libvorbis being the Vorbis entry.
        aCodecTitles = new String[]{
                "AAC",
                "MP3",
                "AC3",
                "MP2",
                "OGG",
                "WMA-V2",
                "WAV"
        };

        aCodecs = new String[]{
                "aac",
                "libmp3lame",
                "ac3",
                "mp2",
                "libvorbis",
                "wmav2",
                "pcm_s16le"
        };

        aOutputFormat = new String[]{
                ".aac",
                ".mp3",
                ".ac3",
                ".mp2",
                ".ogg",
                ".wma",
                ".wav"
        };

    }

    public void initAudioCodecSpinner() {
        List<String> list = Arrays.asList(aCodecTitles);
        Spinner aCodecspinner = findViewById(R.id.spinner_audio_codec);
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aCodecspinner.setAdapter(dataAdapter);
        aCodecspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The selected position indexes both parallel arrays, and the extension label then
                // shows the chosen extension.
                cAudioCodec = aCodecs[position];
                test_Format = aOutputFormat[position];
                ((TextView) findViewById(R.id.extension)).setText(test_Format);
                // Vorbis has no 32k option; the bitrate list is adjusted to match the codec
                if (cAudioCodec.equals("libvorbis")) {
                    // Checking index 0 first keeps repeated selections from removing or inserting
                    // 32 twice.
                    if (bitrateList.get(0).equals("32")) {
                        bitrateList.remove(0);
                        bitrateAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (!bitrateList.get(0).equals("32")) {
                        bitrateList.add(0, "32");
                        bitrateAdapter.notifyDataSetChanged();
                    }
                }
                // The bitrate spinner keeps the stored bitrate selected as "32" comes and goes at
                // index 0, and the stored bitrate follows what the spinner shows.
                Spinner bitrateSpinner = findViewById(R.id.spinner_audio_bitrate);
                // Example: with 32 stored, choosing OGG removes 32. indexOf then returns -1 and
                // Math.max gives 0, so 48 is selected and stored. Switching to MP3 reinserts 32 at
                // index 0, and 48 stays selected at index 1.
                bitrateSpinner.setSelection(Math.max(0, bitrateList.indexOf(cAudioBitrate)));
                cAudioBitrate = bitrateSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void initFrequencySpinner() {
        Spinner spinner = findViewById(R.id.spinner_audio_freq);
        List<String> list = new ArrayList<>();
        list.add("Same as original");
        list.add("11025");
        list.add("12000");
        list.add("16000");
        list.add("22050");
        list.add("24000");
        list.add("32000");
        list.add("44100");
        list.add("48000");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner label is the value sent as the sample rate, except at position 0,
                // where clip.audioQuality replaces it.
                cAudioFrequency = parent.getItemAtPosition(position).toString();

                if (position == 0) {
                    cAudioFrequency = clip.audioQuality;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void initAudioChannelSpinner() {
        Spinner spinner = findViewById(R.id.spinner_audio_channel);
        List<String> list = new ArrayList<>();
        list.add("Same as original");
        list.add("Mono");
        list.add("Stereo");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 sends clip.audioChannels as text. Mono maps to 1, and the only other
                // entry, Stereo, maps to 2.
                if (position == 0) {
                    cAudioChannel = "" + clip.audioChannels;
                } else {

                    cAudioChannel = parent.getItemAtPosition(position).toString();
                    if (cAudioChannel.equals("Mono")) {
                        cAudioChannel = "1";
                    } else {
                        cAudioChannel = "2";
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void initAudioBitrateSpinner() {
        Spinner spinner = findViewById(R.id.spinner_audio_bitrate);
        // The list starts at 48 with no 32. The codec listener inserts 32 at index 0 for every
        // codec except libvorbis, so after the first codec selection the list holds 13 entries for
        // those codecs.
        bitrateList = new ArrayList<>();
        bitrateList.add("48");
        bitrateList.add("56");
        bitrateList.add("64");
        bitrateList.add("80");
        bitrateList.add("96");
        bitrateList.add("112");
        bitrateList.add("128");
        bitrateList.add("160");
        bitrateList.add("192");
        bitrateList.add("224");
        bitrateList.add("256");
        bitrateList.add("320");

        // bitrateAdapter wraps bitrateList itself, so the codec listener's edits to the list
        // appear once notifyDataSetChanged is called.
        bitrateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, bitrateList);
        bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(bitrateAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cAudioBitrate = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

}
