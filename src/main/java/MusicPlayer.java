/*
 * Plays sounds by index from soundFiles through media API Players, with one cached player per
 * track, and keeps a list of effects that wait out a delay in ticks. A play call stops and
 * releases the current track, builds a player only for .mid or .midi files, realizes and
 * prefetches it, and applies volume, loop count and a rewind before starting it. Any play call
 * within 250 ms of the last start does nothing. update must run once per tick for queued effects
 * to fire. enabled, currentTrack and currentLoops let toggleSound silence the sound and later
 * resume the last requested track.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer extends EventSource {
    /**
     * Number of entries in soundFiles; it sizes players and volumeControls, which are both indexed
     * by track.
     */
    int trackCount;
    /**
     * Holds -1 until the first play, and is updated even while sound is off or when no player
     * could be made.
     */
    int currentTrack;
    int currentLoops;
    /**
     * Each element is an int[]{sound, ticks left}.
     */
    Vector playlist = new Vector();
    /**
     * Kept in 0..100 by setVolume and given to each player as it is realized.
     */
    private int volume = 0;
    public boolean enabled = true;
    /**
     * Static, so the 250 ms gate in play spans every MusicPlayer instance; it is set only after a
     * start succeeds.
     */
    private static long lastStartTime;
    /**
     * Media time seen by the previous isIdle call, or -1 before any call.
     */
    private long lastMediaTime = -1;
    Player[] players;
    VolumeControl[] volumeControls;
    /**
     * Index into the content-type table in play: 1 for MIDI, -1 for anything else.
     */
    private int playerType = -1;

    public MusicPlayer() {
        trackCount = soundFiles.length;
        players = new Player[trackCount];
        volumeControls = new VolumeControl[trackCount];
        currentTrack = -1;
    }

    /**
     * Queues an effect to play after delay ticks, counted from now.
     */
    final void queue(int sound, int delay) {
        playlist.addElement(new int[]{sound, delay});
    }

    /**
     * Called once a tick: counts the queued delays down and plays the effects that are due.
     */
    final void update() {
        for (int i = 0; i < playlist.size(); i++) {
            int[] effect = (int[]) playlist.elementAt(i);
            // A delay of 0 or 1 fires on the first update after queue; a delay of 3 fires on the
            // third.
            if (--effect[1] <= 0) {
                // The i-- offsets the removal, so the element that shifts into slot i is not
                // skipped. The effect leaves the list before play runs, so one that play's 250 ms
                // gate ignores is not queued again.
                playlist.removeElementAt(i--);
                play(effect[0], 1);
            }
        }
    }

    /**
     * True when no effect is queued and no track is playing. A started player whose media time
     * stands still since the last call plays nothing, as on a machine without a sound device.
     */
    final boolean isIdle() {
        // With currentTrack -1 the array read throws, and so does a null player; the catch then
        // answers from the queue alone.
        try {
            long time = lastMediaTime;
            lastMediaTime = this.players[this.currentTrack].getMediaTime();
            // lastMediaTime is replaced on every call, so a stalled player counts as idle only on
            // the second call that sees the same time.
            return playlist.isEmpty() && (this.players[this.currentTrack].getState() != Player.STARTED || lastMediaTime == time);
        } catch (Exception ex) {
            return playlist.isEmpty();
        }
    }

    private void releasePlayer(int index) {
        // An index of -1, or one with no player, does nothing.
        if (index >= 0 && index < this.trackCount && this.players[index] != null) {
            // Deallocate and close are tried separately, so a failing deallocate still lets close
            // run and both slots are cleared.
            try {
                this.players[index].deallocate();
            } catch (Exception ex) {
            }

            try {
                this.players[index].close();
            } catch (Exception ex) {
            }

            this.players[index] = null;
            this.volumeControls[index] = null;
        }

    }

    public final void play(int track, int loops) {
        if (this.enabled) {
            if (track >= 0 && track < this.trackCount) {
                // setLoopCount rejects 0 and takes -1 as endless, so a loop count of 0 here means
                // play forever.
                if (loops == 0) {
                    loops = -1;
                }

                // Example: with the last start at 1000 ms, a call at 1200 ms gives 200 < 250, so
                // it is dropped without touching currentTrack; a call at 1250 ms proceeds.
                if (!(System.currentTimeMillis() - lastStartTime < 250L)) {
                    this.stopTrack(this.currentTrack);
                    if (this.currentTrack != track) {
                        releasePlayer(this.currentTrack);
                    }

                    int state = 0;
                    InputStream stream = null;

                    try {
                        if (track >= 0 && track < this.trackCount && soundFiles[track] != null) {
                            String extension;
                            // mid and midi set playerType 1; other extensions set it back to -1,
                            // as at the start, and get no player.
                            if ((extension = soundFiles[track].toLowerCase().substring(soundFiles[track].lastIndexOf('.') + 1)).compareTo("mid") == 0 || extension.compareTo("midi") == 0) {
                                this.playerType = 1;
                            } else {
                                this.playerType = -1;
                            }

                            if (this.players[track] == null) {
                                String[] types = new String[]{"x-wav", "midi", "mpeg", "amr", "gen"};

                                // For playerType 1 this gives audio/midi. For -1 the table read
                                // throws before openStream runs, the catch below ends the attempt,
                                // and players[track] stays null.
                                String contentType = "audio/" + types[this.playerType];
                                stream = openStream(soundFiles[track]);
                                switch (this.playerType) {
                                    case 1:
                                        this.players[track] = Manager.createPlayer(stream, contentType);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A stream opened for a player that could not be made is closed here.
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (Exception closeEx) {
                        }
                    }

                    try {
                        // With no player the call throws and state stays 0, which matches no state
                        // case below, so nothing is realized.
                        state = this.players[track].getState();
                    } catch (Exception ex) {
                    }

                    // The labelled breaks leave the outer switch from inside the inner one; a
                    // player that is already prefetched skips realize and prefetch.
                    stateSwitch:
                    switch (this.playerType) {
                        case 0:
                        case 1:
                            switch (state) {
                                // UNREALIZED falls through to REALIZED: a new player is realized,
                                // given the current volume, then prefetched.
                                case Player.UNREALIZED:
                                    try {
                                        this.players[track].realize();
                                    } catch (Exception ex) {
                                    }

                                    try {
                                        if (this.volumeControls[track] == null) {
                                            // The control is looked up once per player and cached
                                            // until releasePlayer clears it.
                                            this.volumeControls[track] = (VolumeControl) this.players[track].getControl("VolumeControl");
                                        }
                                        this.volumeControls[track].setLevel(this.volume);
                                    } catch (Exception ex) {
                                    }
                                case Player.REALIZED:
                                    try {
                                        this.players[track].prefetch();
                                    } catch (Exception ex) {
                                    }
                                    break stateSwitch;
                                default:
                                    break stateSwitch;
                            }
                        default:
                            break;
                    }

                    try {
                        if (this.playerType != 4) {
                            // This runs before start, because the media API only accepts a loop
                            // count on a player that is not started.
                            this.players[track].setLoopCount(loops);
                        }
                    } catch (Exception ex) {
                    }

                    switch (this.playerType) {
                        case 1:
                            try {
                                // The media API clips a negative time to zero, so a MIDI track
                                // starts from its beginning.
                                this.players[track].setMediaTime(-1L);
                                break;
                            } catch (Exception ex) {
                            }
                        default:
                            break;
                    }

                    try {
                        this.players[track].start();
                        // Stamped only when start succeeds, so a failed start does not hold off
                        // the next play.
                        lastStartTime = System.currentTimeMillis();
                    } catch (Exception ex) {
                    }

                    // Stored even when no player exists, so stopTrack, setVolume and toggleSound
                    // later aim at this track.
                    this.currentTrack = track;
                    this.currentLoops = loops;
                }
            }
        } else {
            // Recorded while the sound is off as well, so toggle plays it when the sound comes on.
            this.currentTrack = track;
            this.currentLoops = loops;
        }
    }

    /**
     * Does nothing while sound is off. A stopped player is also released, so the next play of that
     * track builds a new one.
     */
    final void stopTrack(int i) {
        try {
            if (this.enabled && i >= 0 && i < this.trackCount) {
                if (this.players[i] != null) {
                    this.players[i].stop();
                    this.releasePlayer(i);
                }
            }
        } catch (Exception ex) {
        }

    }

    public final void setVolume(int level) {
        this.volume = level;
        // Clamping example: 150 becomes 100, and -5 becomes 0.
        if (this.volume < 0) {
            this.volume = 0;
        }

        if (this.volume > 100) {
            this.volume = 100;
        }

        // With no live volume control, the level waits until the next player is realized.
        if (this.currentTrack >= 0 && this.currentTrack < this.trackCount && this.volumeControls[this.currentTrack] != null) {
            try {
                this.volumeControls[this.currentTrack].setLevel(this.volume);
            } catch (Exception ex) {
            }
        }

    }

    public final void stop() {
        this.stopTrack(this.currentTrack);
        // Clearing the list keeps update from playing effects that were still waiting.
        this.playlist.removeAllElements();
    }

    public final void toggleSound() {
        // The stop comes before the flip because stopTrack ignores calls once enabled is false.
        if (this.enabled) {
            this.stopTrack(this.currentTrack);
        }

        this.enabled = !this.enabled;
        if (this.enabled) {
            // Resumes with the stored loop count; a currentTrack of -1 is out of range, and play
            // ignores it.
            this.play(this.currentTrack, this.currentLoops);
        }

    }
}
