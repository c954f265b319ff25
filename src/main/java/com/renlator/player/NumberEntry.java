/*
 * Holds the state for a typed number: two callbacks taken as GuideResumeHandler and stored as
 * Function1, a Handler on the main looper, and a text buffer that starts empty.
 */
package com.renlator.player;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function1;

public final class NumberEntry {
    public final Function1 show;
    public final Function1 onDone;
    public final Handler handler;
    public String buf;

    public NumberEntry(GuideResumeHandler show, GuideResumeHandler onDone) {
        this.show = show;
        this.onDone = onDone;
        this.handler = new Handler(Looper.getMainLooper());
        this.buf = "";
    }
}
