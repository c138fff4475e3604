/*
 * Captures the running device's Android SDK level once, when the class is initialized.
 */
package com.selrivik.audio.converter.Other;

import android.os.Build;

public class MyConstants {

    public static int currentapiVersion = Build.VERSION.SDK_INT;
}
