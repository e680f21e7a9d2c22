/*
 * Supplies the LelinkExternalScreen to show, given a screen width and the Display to show it on.
 */
package com.hpplay.sdk.source.api;

import android.view.Display;

public interface IExternalScreenListener {
    LelinkExternalScreen onCreateScreen(int screenWidth, Display display);
}
