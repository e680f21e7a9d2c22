/*
 * Wraps an android.app.Presentation bound to a given Display, so its content shows on that display
 * rather than on the display of the outer context.
 */
package com.hpplay.sdk.source.api;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * The app's content for the mirrored screen when the mirror is not the phone's own screen.
 */
public class LelinkExternalScreen extends Presentation {
    public LelinkExternalScreen(Context outerContext, Display display) {
        super(outerContext, display);
    }
}
