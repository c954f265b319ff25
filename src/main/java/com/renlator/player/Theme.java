/*
 * Recolours accent colours to suit the selected theme. index picks a slot in three parallel
 * eleven-entry arrays, and tint replaces the accent's hue and scales its saturation. Results are
 * cached by accent value in a shared concurrent map.
 */
package com.renlator.player;

import android.graphics.Color;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public abstract class Theme {
    /**
     * Volatile, so an index written on one thread is seen by tint on other threads.
     */
    public static volatile int index;

    static {
        // Theme display names; the list itself is not kept
        CollectionsKt.listOf(new String[]{"Blue", "Teal", "Purple", "Orange", "Red", "Green", "Graphite", "Retro 90s Guide", "Amber CRT", "Green CRT", "VHS Pink"});
    }

    public static final int[] COLORS = {-14776091, -16742021, -7461718, -689152, -1754827, -12345273, -7297874, -10752, -19712, -16718218, -49023};
    public static final float[] HUES = {208.0f, 174.0f, 291.0f, 30.0f, 1.0f, 123.0f, 208.0f, 240.0f, 36.0f, 140.0f, 322.0f};
    public static final float[] SAT = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.12f, 1.0f, 1.0f, 1.0f, 1.0f};
    public static final ConcurrentHashMap tints = new ConcurrentHashMap();

    public static int tint(int accent) {
        // Out-of-range indexes clamp to the ends, so 20 becomes 10 and -1 becomes 0. Slot 0
        // returns the accent unchanged and never touches the cache.
        int i = RangesKt.coerceIn(index, 0, COLORS.length - 1);
        if (i == 0) return accent;
        ConcurrentHashMap m = tints;
        Object existing = m.get(accent);
        if (existing == null) {
            float[] hsv = new float[3];
            Color.colorToHSV(accent, hsv);
            hsv[0] = HUES[i];
            // Brightness and alpha are kept. For example, slot 6 multiplies a saturation of 0.8 by
            // 0.12, giving 0.096.
            hsv[1] = RangesKt.coerceIn(hsv[1] * SAT[i], 0.0f, 1.0f);
            int value = Color.HSVToColor(Color.alpha(accent), hsv);
            // putIfAbsent makes racing threads agree: if another thread stored a value first, that
            // stored value is returned.
            existing = m.putIfAbsent(accent, value);
            if (existing == null) existing = value;
        }
        return ((Number) existing).intValue();
    }
}
