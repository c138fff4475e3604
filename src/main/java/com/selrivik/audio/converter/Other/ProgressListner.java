/*
 * Callback for reporting progress as a total and a frame count, plus a completion flag.
 */
package com.selrivik.audio.converter.Other;

public interface ProgressListner {

    void onProgressChanged(long total, long frames);

    void onCompleteMessage(Boolean processed);
}
