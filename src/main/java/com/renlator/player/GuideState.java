/*
 * Three constants, HAS, LOADING and NONE, with ordinals 0 to 2 in that order.
 */
package com.renlator.player;

public enum GuideState {
    HAS,
    LOADING,
    NONE
}
