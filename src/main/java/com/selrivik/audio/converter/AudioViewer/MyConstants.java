/*
 * Holds static values read once at class load: the SDK level and storage locations under the
 * external storage root; the three string paths share one folder, and the File points to another.
 */
package com.selrivik.audio.converter.AudioViewer;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class MyConstants {
    public static int currentapiVersion = Build.VERSION.SDK_INT;
    public static String MAIN_DIRECTORY_PATH = Environment.getExternalStorageDirectory() + "/Birthday Song Maker/";
    public static String CACHE_DIR = Environment.getExternalStorageDirectory() + "/Birthday Song Maker/.cache/";
    public static String IMAGE_CACHE_DIR = Environment.getExternalStorageDirectory() + "/Birthday Song Maker/.images/";
    public static File FILE_IMAGE_CACHE_DIR = new File(Environment.getExternalStorageDirectory() + "/Birthday/.images");
}
