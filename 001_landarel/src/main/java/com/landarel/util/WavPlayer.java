package com.landarel.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Plays sound effects. */
public class WavPlayer {

    private WavPlayer() {
        // does nothing
    }

    /**
     * Plays a sound effect on a background thread. Nothing is
     * played when the sound is missing or this machine has no
     * sound device.
     *
     * @param clip the sound effect
     */
    public static void play(final AudioClip clip) {
        if (clip == null) {
            return;
        }

        final Thread thread = new Thread(() -> {
            final InputStream stream = clip.stream();
            if (stream == null) {
                return;
            }

            try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(stream))) {
                final Clip line = AudioSystem.getClip();
                line.addLineListener(event -> {
                    if (event.getType() == LineEvent.Type.STOP) {
                        line.close();
                    }
                });
                line.open(audio);
                line.start();
            } catch (LineUnavailableException | IllegalArgumentException
                     | UnsupportedAudioFileException | IOException e) {
                // no sound device or no playable sound
            }
        }, "WavPlayer");
        thread.setDaemon(true);
        thread.start();
    }

}
