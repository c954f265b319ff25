/*
 * Declares nineteen action constants, PREV first and NONE last, so their ordinals run from 0 to
 * 18.
 */
package com.renlator.player;

public enum Act {
    PREV,
    NEXT,
    NAV,
    SWITCH_PREV,
    SWITCH_NEXT,
    GUIDE,
    BACK,
    PLAY_PAUSE,
    SHOW_CONTROLS,
    SELECT,
    VOL_UP,
    VOL_DOWN,
    MUTE,
    ADD_PANE,
    LAYOUT,
    PANE_MENU,
    LAST,
    ASPECT,
    NONE
}
