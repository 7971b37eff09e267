/*
 * Stand-in for the Nokia sound API interface com.nokia.mid.sound.SoundListener, which no registry
 * serves. Written from this project's callers.
 */
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
