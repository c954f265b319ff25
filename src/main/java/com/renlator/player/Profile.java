/*
 * Four constants, TOUCH, KEYBOARD, GAMEPAD and REMOTE, with ordinals 0 to 3.
 */
package com.renlator.player;

public enum Profile {
    TOUCH,
    KEYBOARD,
    GAMEPAD,
    REMOTE
}
