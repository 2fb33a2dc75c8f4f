/*
 * Wraps one looping MIDI Player built from a class-path resource. changeTrack closes the current
 * player and loads a new one, restarting playback only if music was playing. play and stop do
 * nothing until a track has loaded. enableSound and disableSound set soundOn and then start or
 * stop the current player.
 */
package com.game.engine;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    private String soundName;
    private Player player;
    public boolean playing;
    // The player's choice; music plays only while it is on.
    public boolean soundOn;


    /**
     * Realizes and prefetches the player and sets it to loop forever. On any exception the name is
     * printed, and the player may stay null, which makes play and stop do nothing.
     */
    private void load(String name) {
        try {
            this.soundName = name;

            InputStream is = getClass().getResourceAsStream(this.soundName);
            this.player = Manager.createPlayer(is, "audio/midi");


            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(-1);
            is.close();
        } catch (Exception e) {
            System.out.println("soundName====>>" + this.soundName);
            e.printStackTrace();
        }
    }


    public final void play() {
        if (this.player == null) {
            return;
        }
        try {
            // Set before start, so the flag stays true even if start throws.
            this.playing = true;
            this.player.start();
            return;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void stop() {
        if (this.player == null) {
            return;
        }
        try {
            this.playing = false;
            this.player.stop();
            // Rewinding means the next play starts the track from its beginning.
            this.player.setMediaTime(0L);

            // Deallocation happens only on the two listed device models.
            if ((this.player.getState() != Player.UNREALIZED) && (this.player.getState() != Player.CLOSED)) {
                if ((GameConstants.deviceModel.equals("N6230i")) || (GameConstants.deviceModel.equals("E2"))) {
                    this.player.deallocate();
                }
            }

            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void enableSound() {
        this.soundOn = true;
        play();
    }

    public final void disableSound() {
        this.soundOn = false;
        stop();
    }

    public final void changeTrack(String newTrack) {
        // While music plays, the new track starts at once. Otherwise it is only loaded and waits
        // for a later play.
        if (this.playing) {
            stop();
            // The player cannot be null here: playing is only set after play's null check, and
            // stop clears it.
            this.player.close();
            this.player = null;

            load(newTrack);
            play();
            return;
        }
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        load(newTrack);

    }
}
