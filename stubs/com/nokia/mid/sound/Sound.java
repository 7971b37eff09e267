/*
 * Stand-in for the Nokia sound API class com.nokia.mid.sound.Sound, which no registry serves.
 * Written from this project's callers: it hands the WAV bytes on to the MIDP media API and
 * reports the player's start and stop to its listener.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound implements PlayerListener {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    public static final int FORMAT_WAV = 5;

    private Player player;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.addPlayerListener(this);
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loops) {
        try {
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            report(SOUND_UNINITIALIZED);
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.STARTED.equals(event)) {
            report(SOUND_PLAYING);
        } else if (PlayerListener.STOPPED.equals(event) || PlayerListener.END_OF_MEDIA.equals(event)) {
            report(SOUND_STOPPED);
        }
    }

    private void report(int event) {
        if (listener != null) {
            listener.soundStateChanged(this, event);
        }
    }
}
