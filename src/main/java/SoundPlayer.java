/*
 * Plays a WAV resource once through the Nokia Sound API. Listener callbacks track whether it is
 * still playing, so play cannot restart it mid-sound, and load must succeed before play has any
 * effect.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundPlayer implements SoundListener {

    private boolean playing = false;
    private boolean loaded = false;
    private byte[] soundData;
    private Sound sound;
    private byte type;

    public SoundPlayer(byte type) {
        this.type = type;
    }

    public void soundStateChanged(Sound sound, int event) {
        switch (event) {
            case Sound.SOUND_PLAYING:
                playing = true;
                break;
            case Sound.SOUND_STOPPED:
                playing = false;
                break;
            case Sound.SOUND_UNINITIALIZED:
                playing = false;
                break;
            default:
                break;
        }
    }

    /**
     * Copies the whole resource into memory one byte at a time. On IOException, loaded stays false
     * and play does nothing.
     */
    public void load(String file) {
        InputStream is = this.getClass().getResourceAsStream(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int c = 0;
        try {
            while ((c = is.read()) != -1) {
                baos.write(c);
            }
            soundData = baos.toByteArray();
            is.close();
            baos.close();

            sound = new Sound(soundData, Sound.FORMAT_WAV);
            sound.setSoundListener(this);
            loaded = true;
        } catch (IOException e) {
        }
    }

    public void play() {
        if (!playing && loaded) {
            // This is set before the listener reports SOUND_PLAYING, so a second call made right
            // after this one is ignored.
            playing = true;
            // The argument 1 plays the sound a single time.
            sound.play(1);
        }
    }

    public boolean isPlaying() {
        return playing;
    }
}
