/*
 * Launches MainActivity under Robolectric with native graphics and checks that startup creates the
 * app folder. It then checks that each of the five tool buttons starts its own screen. Finally it
 * draws the window's decor view into a bitmap and writes it as target/screenshots/home.png.
 */
package com.selrivik.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selrivik.audio.converter.AudioConverter.ConverterActivity;
import com.selrivik.audio.converter.AudioConverter.MainAudioConverter;
import com.selrivik.audio.converter.AudioConverter.ReverseActivity;
import com.selrivik.audio.converter.AudioConverter.SpeedActivity;
import com.selrivik.audio.converter.AudioViewer.MainFileViewer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Opening the app, and its start: it saves a picture of the home screen in target/screenshots/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    @Test
    public void homeMakesTheAppFolderAndOpensEveryTool() throws Exception {
        File folder = TestAudio.appFolder();
        // File.delete removes the folder only when it is empty. Removing it first lets the check
        // after launch show that startup creates it.
        folder.delete();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(folder.isDirectory());

        int[] buttons = {R.id.btn_audio_converter, R.id.btn_format_converter, R.id.btn_reverse_audio, R.id.btn_speed_audio, R.id.btn_my_files};
        // Parallel to buttons: a click at index i must start screens[i]. getNextStartedActivity
        // consumes each intent, so every check sees only its own click's intent.
        Class<?>[] screens = {ConverterActivity.class, MainAudioConverter.class, ReverseActivity.class, SpeedActivity.class, MainFileViewer.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        View decor = home.getWindow().getDecorView();
        // Sized to the decor view's width and height as laid out by setup.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File out = new File("target/screenshots/home.png");
        // Creates target/screenshots relative to the working directory if it is not there yet.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so quality 100 has no effect. compress returns false if the write
            // fails, which fails the test.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
    }
}
