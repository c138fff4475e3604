/*
 * Lists the audio files in the app's output folder on external storage, newest first, and lets the
 * user play, share or delete each one while conversion progress updates arrive. onCreateView sets
 * up two banner ads, the empty-list message and a progress dialog, then calls backgroundTasks.
 * That method scans the folder on a worker thread, builds a FileInfoModel row per file into
 * sRecycleList, and passes control to the UI thread to sort the rows and install the adapter.
 * While the fragment is resumed, MyReceiver finds the row whose path matches each progress
 * broadcast and refreshes it in place through the same list the adapter holds.
 */
package com.selrivik.audio.converter.AudioViewer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.selrivik.audio.converter.AudioPlayer.Player;
import com.selrivik.audio.converter.Other.CommonUtils;
import com.selrivik.audio.converter.R;
import com.selrivik.audio.converter.admanage.AppUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentAudioViewer extends Fragment {
    /**
     * Raw files found by the scan; filled on the worker thread and read on the UI thread only
     * after that thread posts back.
     */
    List<File> audioList;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    RecyclerviewFileInfoAdapter adapter;
    TextView txt;
    /**
     * Static so the list outlives this fragment; it is assigned the adapter's list on every row
     * tap, just before the player activity starts.
     */
    public static List<FileInfoModel> pData;
    /**
     * The same instance is handed to the adapter, so the receiver's updates and the adapter's
     * deletions both act on this one list.
     */
    List<FileInfoModel> sRecycleList;
    /**
     * Shown before the scan thread starts and cancelled on the UI thread once the adapter is
     * installed.
     */
    private ProgressDialog pd;
    private AdView adView;
    private com.google.android.gms.ads.AdView adViewG;
    private MyReceiver myReceiver;
    private final String TAG=FragmentAudioViewer.class.getName();

    public FragmentAudioViewer() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fragment_audio_viewer, container, false);
        // One banner is built in code and added to banner_container; the second banner is taken
        // from the layout.
        adView = new AdView(getActivity(), getString(R.string.fbbanner_ad_id), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = v.findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();
        adViewG = v.findViewById(R.id.bannerad_view);
        AppUtils.showBannerAd(adViewG,getActivity());
        // Created here but registered only in onResume, so no progress updates arrive before the
        // fragment is resumed.
        myReceiver=new MyReceiver();
         txt = v.findViewById(R.id.no_file_msg);
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Please wait...");
        // Must run before backgroundTasks, because the worker thread writes into the lists created
        // there.
        initView(v);
        backgroundTasks();
        return v;
    }

    private void initView(View v)
    {
        audioList = new ArrayList<>();
        sRecycleList= new ArrayList<>();
        audioList.clear();
        sRecycleList.clear();
        recyclerView =  v.findViewById(R.id.audio_recycler_view);
        linearLayoutManager = new LinearLayoutManager(getActivity());
    }

    public void backgroundTasks()
    {
        // The folder path is the external storage root, then "/", the APP_FOLDER_NAME string, and
        // a trailing "/".
        final String outputPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.APP_FOLDER_NAME) + "/";
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The found files come back through audioList, which is read right after this
                // call.
                CommonUtils.listFilesAudio(outputPath, audioList);
                // Collections.sort below is stable, so for two files with the same minute-level
                // date this reversed order decides which one is shown first.
                Collections.reverse(audioList);
                for (int i = 0; i < audioList.size(); i++) {
                    // Size, duration and creation date are computed per file here, off the UI
                    // thread, which is why the scan runs on a worker.
                    FileInfoModel fm = new FileInfoModel("AUDIO", audioList.get(i).getName(), audioList.get(i).getAbsolutePath(), CommonUtils.getFileSize(audioList.get(i).getAbsolutePath()), CommonUtils.getAudioDurationFileInfo(getActivity(), audioList.get(i).getAbsolutePath()), CommonUtils.getFileCreatedDate(audioList.get(i).getAbsolutePath()));
                    sRecycleList.add(fm);
                }
                // Leaving the screen meanwhile detaches the fragment, and then there is no list to
                // show.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // audioList and sRecycleList have one entry per file, so this size test
                        // also tells whether the list will be empty.
                        if (audioList.size() == 0) {
                            txt.setVisibility(View.VISIBLE);
                        } else {
                            txt.setVisibility(View.INVISIBLE);
                        }
                        recyclerView.setLayoutManager(linearLayoutManager);
                        // Comparing o2 to o1 reverses the natural order, giving newest first: if
                        // o1 is an hour older than o2, compareTo returns a positive value and o1
                        // sorts after o2.
                        Collections.sort(sRecycleList, new Comparator<FileInfoModel>() {
                            // Dates are parsed at minute resolution with a 12-hour clock and an
                            // AM/PM marker, so every created date must have exactly this shape.
                            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
                            @Override
                            public int compare(FileInfoModel o1, FileInfoModel o2) {
                                try {
                                    return f.parse(o2.getFileCreatedDate()).compareTo(f.parse(o1.getFileCreatedDate()));
                                } catch (ParseException e) {
                                    // A date that does not parse aborts the whole sort, with the
                                    // ParseException wrapped as the cause.
                                    throw new IllegalArgumentException(e);
                                }
                                catch (NullPointerException e)
                                {
                                    // A null date also aborts the sort, rethrown as a new
                                    // NullPointerException without the original stack trace.
                                    throw new NullPointerException();
                                }
                            }
                        });
                        // The adapter keeps sRecycleList itself rather than a copy, which is what
                        // lets the receiver's changes show through notifyItemChanged.
                        adapter = new RecyclerviewFileInfoAdapter(getActivity(), sRecycleList);
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        pd.cancel();
                    }

                });
            }
        });
        // Shown before the thread starts so the dialog covers the whole scan.
        pd.show();
        t.start();
    }


    /**
     * An inner class so it can reach the fragment's getActivity, startActivity and pData.
     */
    public class RecyclerviewFileInfoAdapter extends RecyclerView.Adapter<RecyclerviewFileInfoAdapter.FileInfoViewHolder> {
        Context c;
        /**
         * Held by reference, so a removal here also changes the fragment's sRecycleList.
         */
        private List<FileInfoModel> list;

        public RecyclerviewFileInfoAdapter(Context c, List<FileInfoModel> list) {
            super();
            this.c = c;
            this.list = list;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class FileInfoViewHolder extends RecyclerView.ViewHolder {

            TextView fileName, filesize, fileDuration;
            ImageButton img_opt_btn;
            RelativeLayout rel;
            ProgressBar progressBar;

            private FileInfoViewHolder(View itemView) {
                super(itemView);
                this.fileName = itemView.findViewById(R.id.audioTitleView);
                this.filesize = itemView.findViewById(R.id.audioSizeNew);
                this.fileDuration = itemView.findViewById(R.id.audioDuration);
                this.img_opt_btn = itemView.findViewById(R.id.popup_menu);
                this.rel = itemView.findViewById(R.id.audio_main_layout);
                this.progressBar = itemView.findViewById(R.id.pb);
            }
        }

        @NonNull
        @Override
        public FileInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemViewType = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_info_recyclerview_layout, parent, false);
            return new FileInfoViewHolder(itemViewType);
        }

        @Override
        public void onBindViewHolder(@NonNull final FileInfoViewHolder holder, final int position) {
            // Captured as final so the click listeners act on the row that was bound at this
            // moment.
            final FileInfoModel model = list.get(position);
            holder.fileName.setText(model.getFileName());
            holder.filesize.setText(model.getFileSize());
            holder.fileDuration.setText(model.getDuration());
            // The else branch is required because holders are recycled: a holder reused from an
            // in-progress row would otherwise keep its visible bar.
            if (!model.isComplete()) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setMax(model.getMax());
                holder.progressBar.setProgress(model.getProgress());
            }
            else {
                holder.progressBar.setVisibility(View.GONE);
            }
            holder.rel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent carries only the index into this list, under the key "songIndex".
                    pData=list;
                    Intent i = new Intent(getActivity(), Player.class);
                    i.putExtra("songIndex", position);
                    startActivity(i);
                    AppUtils.viewNowFullScreenAd(getActivity());
                    AppUtils.showFullScreenAd(getActivity());
                }
            });
            holder.img_opt_btn.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("RestrictedApi")
                @Override
                public void onClick(final View v) {
                    // Wraps the context in the PopupMenu style so the menu takes that theme.
                    Context wrapper = new ContextThemeWrapper(c, R.style.PopupMenu);
                    final PopupMenu popup = new PopupMenu(wrapper, v);
                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean result = false;

                            // Returns true only for share or delete; any other item id leaves
                            // result false.
                            switch (item.getItemId()) {

                                case R.id.menu_share:
                                    File file = new File(model.getFilePath());
                                    Uri uri_share = Uri.fromFile(file);
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("audio/*");
                                    share.putExtra(Intent.EXTRA_STREAM, uri_share);
                                    c.startActivity(Intent.createChooser(share, "Share this audio"));

                                    result = true;
                                    break;

                                // Nothing is removed until the user confirms with the positive
                                // button; Cancel only dismisses the dialog.
                                case R.id.menu_delete:
                                    new MaterialDialog.Builder(c)
                                            .title("Confirm Delete")
                                            .content("Are you sure you want to delete this audio?")
                                            .positiveText("Yes,delete it!")
                                            .negativeText("Cancel")
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // Deletion steps run in this order: content resolver
                                                    // delete through the FileProvider Uri, removal from
                                                    // the list, a full refresh, removal of the
                                                    // MediaStore row by path, and finally deleting the
                                                    // file on disk.
                                                    File f = new File(model.getFilePath());
                                                    Uri uri = FileProvider.getUriForFile(c,
                                                            c.getResources().getString(R.string.file_provider_authority), f);
                                                    c.getContentResolver().delete(uri,null,null);
                                                    // position is the index captured at bind time;
                                                    // removing it shifts later rows up, and
                                                    // notifyDataSetChanged rebinds every row so their
                                                    // captured positions are renewed.
                                                    list.remove(position);
                                                    notifyDataSetChanged();
                                                    refreshStorageAfterDelete(c, f.getAbsolutePath());
                                                    f.delete();
                                                    Toasty.success(c, "File Deleted!",Toast.LENGTH_SHORT,true).show();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();


                                    result = true;
                                    break;
                            }


                            return result;
                        }
                    });
                    // MenuPopupHelper displays the menu instead of popup.show() so icons can be
                    // forced visible and the menu aligned to the end edge; this restricted API is
                    // why onClick carries SuppressLint.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(wrapper, (MenuBuilder) popup.getMenu(), v);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.setGravity(Gravity.END);
                    menuHelper.show();

                }
            });

        }

        /**
         * Looks up the first MediaStore Audio row whose DATA column equals the path. If one
         * exists, it sends a scan broadcast for that row's content Uri and then deletes the row.
         * When nothing matches, it only closes the cursor.
         */
        private void refreshStorageAfterDelete(Context context, String path) {
            // Only the _ID column is fetched, since the row id is all that is needed to build the
            // delete Uri.
            String[] projection = {MediaStore.Audio.Media._ID};

            // Match on the file path
            String selection = MediaStore.Audio.Media.DATA + " = ?";
            // The path must equal the DATA column exactly, so it is passed in absolute form.
            String[] selectionArgs = new String[]{path};

            // Query for the ID of the media matching the file path
            Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // At its one call site c is passed as context, so the resolver taken from c and the
            // broadcast sent through context use the same Context.
            ContentResolver contentResolver = c.getContentResolver();
            Cursor cursor = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
            // moveToFirst returns false when no row matches; if several rows match, only the first
            // is handled.
            if (cursor.moveToFirst()) {
                // We found the ID. Deleting the item via the content provider will also remove the file
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                // For example, a row id of 42 yields EXTERNAL_CONTENT_URI with "/42" appended.
                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(deleteUri);
                context.sendBroadcast(scanIntent);
                contentResolver.delete(deleteUri, null, null);
            }
            // Runs on both branches, so the cursor is closed whether or not a row matched.
            cursor.close();
        }
    }

    @Override
    public void onDestroy() {
        // Both ad views are released before super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }
        if (adViewG != null) {
            adViewG.destroy();
        }
        getActivity().unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only broadcasts with this exact action string reach MyReceiver.
        getActivity().registerReceiver(myReceiver,new IntentFilter("com.videocompress.progress.data"));
    }

    private class MyReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing progress or max extra reads as 0, and a missing isComplete extra counts as
            // not complete.
            String outputPath=intent.getStringExtra("outputPath");
            int progress=intent.getIntExtra("progress",0);
            int max=intent.getIntExtra("max",0);
            Log.v("MyReceiver",progress+" "+max);
            // Until the scan posts back, the adapter is null and any updates that arrive are
            // dropped.
            if(adapter != null)
            {
                // A linear search by path; there is no break, so every row with a matching path is
                // updated.
                for(int i=0;i<sRecycleList.size();i++)
                {
                    if(sRecycleList.get(i).getFilePath().equals(outputPath))
                    {
                        Log.v("MyReceiver",progress+" find "+max);
                        // Size and duration are read again from disk on every broadcast, so they
                        // change as the output file grows.
                        sRecycleList.get(i).setFileSize(CommonUtils.getFileSize(outputPath));
                        sRecycleList.get(i).setDuration(CommonUtils.getAudioDurationFileInfo(getActivity(),outputPath));
                        // When complete, the row's bar is hidden on its next bind; otherwise max
                        // and progress are stored, so progress 30 with max 120 shows a
                        // quarter-full bar.
                        if(intent.getBooleanExtra("isComplete",false))
                        {
                            sRecycleList.get(i).setComplete(true);
                        }
                        else
                        {
                            sRecycleList.get(i).setMax(max);
                            sRecycleList.get(i).setProgress(progress);
                            sRecycleList.get(i).setComplete(false);
                        }
                        // Rebinds only row i, which runs onBindViewHolder's progress branch for
                        // it.
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }


}
