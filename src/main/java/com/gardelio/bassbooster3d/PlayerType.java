/*
 * Lists how the player gets its audio; STREAM is the only choice.
 */
package com.gardelio.bassbooster3d;

/**
 * How the player gets its audio; the name is stored in the preferences.
 */
public enum PlayerType {
    STREAM
}
