/*
 * Drives the my-files screen under Robolectric against audio that ffmpeg makes in the app folder.
 * Each test writes files first, then open() launches MainFileViewer and polls until its background
 * read installs an adapter. Rows are checked through row(), which idles the main looper and forces
 * a layout so view holders exist. menu() reaches popup items through the shown popup window. The
 * tests cover newest-first listing with progress broadcasts, the empty-folder message, and play,
 * share and delete from a row.
 */
package com.selrivik.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrivik.audio.converter.AudioPlayer.Player;
import com.selrivik.audio.converter.AudioViewer.MainFileViewer;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My files lists, follows running jobs, plays, shares and deletes. */
@RunWith(RobolectricTestRunner.class)
public class FileViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created by appFolder if absent. Files written here before open() are what the list shows.
     */
    private final File folder = TestAudio.appFolder();
    /**
     * Both are set by open(). The adapter of list stays null until the background read finishes.
     */
    private MainFileViewer viewer;
    private RecyclerView list;

    @Test
    public void listsAudioNewestFirstAndFollowsProgress() throws Exception {
        File old = TestAudio.make(new File(folder, "old.mp3"), "sine", 1);
        // Sets old.mp3 86400000 ms (24 hours) back, so newest-first order puts it second however
        // close together the two files were written.
        old.setLastModified(System.currentTimeMillis() - 86400000L);
        File recent = TestAudio.make(new File(folder, "recent.wav"), "sine", 2);
        // A non-audio file in the same folder. The item count of 2 below shows it is left out.
        FileUtils.write(new File(folder, "notes.txt"), "not audio", "UTF-8");
        open();
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.no_file_msg).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // The duration comes from the 2000 ms that TestAudio registers for recent.wav, shown as
        // 00:02. Sizes are compared with the same formatter applied to the real file length.
        assertRow(0, "recent.wav", FileUtils.byteCountToDisplaySize(recent.length()), "00:02");
        assertRow(1, "old.mp3", FileUtils.byteCountToDisplaySize(old.length()), "00:01");

        // The broadcast names its row by output file path, so this must equal recent's path
        // exactly.
        Intent progress = new Intent("com.videocompress.progress.data").putExtra("outputPath", recent.getPath());
        // With 500 of 2000, the bar should show those exact values. row() idles first, which
        // delivers the broadcast before the row is read.
        app.sendBroadcast(new Intent(progress).putExtra("progress", 500).putExtra("max", 2000).putExtra("isComplete", false));
        ProgressBar bar = row(0).findViewById(R.id.pb);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(500, bar.getProgress());
        assertEquals(2000, bar.getMax());
        // A completion broadcast with no progress extra must hide the bar as GONE, not INVISIBLE.
        app.sendBroadcast(new Intent(progress).putExtra("max", 2000).putExtra("isComplete", true));
        assertEquals(View.GONE, row(0).findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void emptyFolderShowsTheMessage() throws Exception {
        open();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.no_file_msg).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void rowsPlayShareAndDelete() throws Exception {
        File old = TestAudio.make(new File(folder, "old.wav"), "sine", 1);
        old.setLastModified(System.currentTimeMillis() - 86400000L);
        File recent = TestAudio.make(new File(folder, "recent.wav"), "sine", 1);
        // Registers a media store with no audio rows. The share intent is still expected to carry
        // a file URI of recent.
        TestAudio.mediaStore(Collections.<String, File>emptyMap());
        open();

        // Row 1 is old.wav, because recent.wav sorts first. Its index 1 is expected as songIndex.
        row(1).findViewById(R.id.audio_main_layout).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(1, play.getIntExtra("songIndex", -1));
        // The Player is built from the captured intent, so it receives the same songIndex the list
        // sent.
        Player player = Robolectric.buildActivity(Player.class, play).setup().get();
        TestAudio.assertPlays(player.findViewById(R.id.jcplayer), old);

        // Item 0 of row 0's menu shares recent.wav through a chooser wrapping ACTION_SEND.
        menu(0, 0);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(recent), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Item 1 needs confirmation. Only after OK is the file gone and the list down to old.wav
        // alone.
        menu(0, 1);
        TestAudio.confirm();
        assertFalse(recent.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertRow(0, "old.wav", FileUtils.byteCountToDisplaySize(old.length()), "00:01");
    }

    /** Opens my files and waits for the list that it reads in the background. */
    private void open() throws InterruptedException {
        viewer = Robolectric.buildActivity(MainFileViewer.class).setup().get();
        list = viewer.findViewById(R.id.audio_recycler_view);
        // Polls up to 1000 times, 10 ms apart (about 10 s). Idling the main looper on each pass
        // lets a result posted back from the background run and set the adapter.
        for (int i = 0; i < 1000 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            TestAudio.idle();
        }
    }

    private View row(int position) {
        TestAudio.idle();
        // An exact 480x800 measure and a layout make the RecyclerView bind holders for visible
        // positions. Without a layout pass, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void assertRow(int position, String name, String size, String duration) {
        View row = row(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.audioTitleView)).getText().toString());
        assertEquals(size, ((TextView) row.findViewById(R.id.audioSizeNew)).getText().toString());
        assertEquals(duration, ((TextView) row.findViewById(R.id.audioDuration)).getText().toString());
    }

    /** Opens the row's menu and picks its item: 0 share, 1 delete. */
    private void menu(int position, int item) {
        row(position).findViewById(R.id.popup_menu).performClick();
        TestAudio.idle();
        // The menu is shown as a popup window whose content view holds the item list somewhere
        // inside, hence the search.
        ListView items = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        items.performItemClick(null, item, item);
        TestAudio.idle();
    }

    /**
     * Depth-first search that returns the first ListView at or under view, or null if there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
