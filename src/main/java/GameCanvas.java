/*
 * Runs the game's full-screen canvas: it paints the current mode (or a loading bar) with corner
 * effect sprites and black border strips, records key presses as bit flags and soft-key flags that
 * modes poll and consume, and drives music playback. playTrack checks a small player state machine
 * in m_playerState and hands each request to a TrackThread. That thread and playerUpdate move the
 * state between free, preloading, playing and switching, and all of it lives in static fields
 * shared with TrackThread.
 */
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements PlayerListener {
    /**
     * Set by the constructor; preloadTracks and TrackThread reach the class resources and the
     * player listener through it.
     */
    public static GameCanvas instance = null;
    /**
     * Flags for soft keys; keyPressed sets indices 0 to 2, and consumeSoftKey accepts any index
     * 0..4.
     */
    public static boolean[] softKeyPressed = new boolean[5];
    /**
     * Sprite ids for the corner effects, indexed by leftEffect and rightEffect; index 0 means no
     * effect is drawn.
     */
    public static final byte[] effectIds = new byte[]{
        0, 16, 17, 18, 19
    };

    public static byte leftEffect = 0;   
    public static byte rightEffect = 0;   
    public static boolean musicEnabled = true;
    /**
     * Index into volumeLevels that createAndStart applies to each new player.
     */
    public static int volumeIndex = 3;
    public static boolean vibrationEnabled = true;
    public static boolean vibrationSupported = true;
    /**
     * Loops still to play for the current track; playerUpdate counts it down on each end of media.
     */
    public static int loopsRemaining;
    /**
     * Fixed seed, so the random sequence is the same on every run.
     */
    public static Random random = new Random(0L);
    // Pressed-state bit sets: one bit per game action / key code, 64 per word
    public static final long[] gameActionBits = new long[]{0L, 0L};
    public static final long[] keyBits = new long[]{0L, 0L, 0L, 0L};
    /**
     * Starts at 0, which matches none of the PLAYER_STATE constants; playTrack handles it like the
     * free state.
     */
    public static int m_playerState;
    /**
     * Indexed by volumeIndex, so volumeIndex must stay within 0..3; level 3 maps to 100.
     */
    public static final int[] volumeLevels = new int[]{0, 30, 60, 100};

    public GameCanvas() {
        // Must be set before preloadTracks, which calls instance.getClass() to open the resources.
        instance = this;
        this.setFullScreenMode(true);
        System.gc();
        Overlay.init();
        System.gc();
        preloadTracks();
    }

    public final void paint(Graphics g) {
        try {
        	// Hands g to Overlay first; the drawSprite calls below pass no Graphics of their own.
        	Overlay.setGraphics(g);
        	// Errors from the mode's painting are swallowed here so the border strips below still
        	// get drawn.
        	try {
	            if (Main.currentMode != null) {
	            	if (Overlay.showProgress) {
	                   	OptionMenu.drawHighlight(g, 32, 64);
	                    Overlay.drawText(g, 0, Main.localizedStrings[Main.stringCount + 43], 64, 62, 0, 9);
	                    g.setColor(255, 255, 255);
	                    g.fillRect(2, 64, 124, 8);
	                    g.setColor(0);
	                    g.fillRect(3, 65, 122, 6);
	                    g.setColor(0, 255, 30);
	                    if (Overlay.progress > 0 && Overlay.savedTotal > 0) {
	                        // Integer division happens before the multiply, so with savedTotal 7
	                        // each step is 120/7 = 17 and 7 steps fill 119 pixels; with savedTotal
	                        // above 120 the bar stays empty.
	                        g.fillRect(4, 66, 120 / (Overlay.savedTotal) * (Overlay.progress), 4);
	                    }
	                    
	                    // This return leaves the whole method, so while the bar is shown
	                    // ms_bUnpauseFirstFrame stays set and the border strips are not drawn.
	                    return;
	                }
	                Main.currentMode.paint(g);
	
	                 
	                if (leftEffect != 0) {
	                    // Anchored to the bottom-left corner: y is 128 minus the sprite height
	                    // from spriteDefs column 4.
	                    Overlay.drawSprite(effectIds[leftEffect], 0, 128 - Overlay.spriteDefs[effectIds[leftEffect]][4], 0);
	                }
	
	                if (rightEffect != 0) {
	                    // Anchored to the bottom-right corner of the 128x128 play area using
	                    // sprite width (column 3) and height (column 4).
	                    Overlay.drawSprite(effectIds[rightEffect], 128 - Overlay.spriteDefs[effectIds[rightEffect]][3], 128 - Overlay.spriteDefs[effectIds[rightEffect]][4], 0);
	                }
	            }
        	} catch(Exception e) {
        		
        	}
        	
            // Cleared after each completed frame, including when no mode is active.
            Main.ms_bUnpauseFirstFrame = false;
            // Widens the clip past 128x128 so the black strips below and to the right cover
            // anything drawn outside the play area.
            g.setClip(0, 0, 148, 148);
            g.setColor(0);
            g.fillRect(0, 128, 133, 20);
            g.fillRect(128, 0, 20, 133);
            
        } catch (Exception paintEx) {
            return;
           
        }
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        int handled = 0;

        if (keyCode >= 0) {
            if (keyCode == -6) {
                softKeyPressed[0] = true;
                handled = 1;
            } else if (keyCode != -7) {
                // Word index is keyCode / 64 and bit is keyCode % 64, so key code 130 lands in
                // word 2, bit 2; the four words cover codes 0..255.
                keyBits[keyCode >> 6] |= (long)(1 << keyCode % 64);
            } else {
                softKeyPressed[1] = true;
                handled = 1;
            }
        } else {
            switch (keyCode) {
                case -8:
                    softKeyPressed[2] = true;
                    handled = 1;
                    break;
                case -7:
                    softKeyPressed[1] = true;
                    handled = 1;
                    break;
                case -6:
                    softKeyPressed[0] = true;
                    handled = 1;
                    break;
                default:
                    break;
            }
        }

        // Codes taken as soft keys set no game-action bit; every other code does, including
        // negative ones.
        if (handled == 0) {
            int gameAction = this.getGameAction(keyCode);
            gameActionBits[gameAction >> 6] |= (long)(1 << gameAction % 64);
        }

        try {
            // The mode gets a chance to react at once, but only while not paused and with
            // modeStackChanged set.
            if (!Main.ms_bPausado && (Main.currentMode != null) && Main.modeStackChanged) {
                Main.currentMode.handleInput();
            }
        } catch (Exception keyEx) {
        	
        }
        
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // Negative codes other than -6 and -7 are kept away from keyBits, because keyCode >> 6
        // would give index -1 for them.
        if (keyCode >= 0 || keyCode == -6 || keyCode == -7) {
            if (keyCode == -6) {
                softKeyPressed[0] = false;
            } else if (keyCode == -7) {
                softKeyPressed[1] = false;
            } else {
                keyBits[keyCode >> 6] &= -1L - (1 << keyCode % 64);
            }
        }

        // Runs for every released code, soft keys included. softKeyPressed[2] is never cleared on
        // release; only consumeSoftKey clears it.
        int gameAction = this.getGameAction(keyCode);
        gameActionBits[gameAction >> 6] &= -1L - (1 << gameAction % 64);
    }

    /**
     * Resets the game-action and key bits but leaves softKeyPressed as it is.
     */
    public static void clearInputBits() {
        for (int i = 0; i < gameActionBits.length; ++i) {
            gameActionBits[i] = 0L;
        }

        for (int i = 0; i < keyBits.length; ++i) {
            keyBits[i] = 0L;
        }
    }

    /**
     * Returns whether the soft key was down; with consume false it only peeks, with true it also
     * clears the flag so the next call returns false.
     */
    public static final boolean consumeSoftKey(int key, boolean consume) {
        boolean wasPressed = softKeyPressed[key];
        if (consume) {
            softKeyPressed[key] = false;
        }

        return wasPressed;
    }

    /**
     * Same peek-or-clear rule as consumeSoftKey, applied to the game-action bit set.
     */
    public static final boolean consumeGameAction(int action, boolean consume) {
        boolean wasPressed = (gameActionBits[action >> 6] & (long)(1 << action % 64)) != 0L;
        if (consume) {
            long[] bits = gameActionBits;
            int word = action >> 6;
            long mask = (long)(1 << action % 64);
            long allSet = (long)(-1);
            bits[word] &= (allSet - mask);
            // Consuming action 8 also clears bit 21 of word 0, since -2097153 is -1 minus 2^21.
            if (action == 8) {
                gameActionBits[0] &= -2097153L;
            }
        }

        return wasPressed;
    }

    public static final boolean consumeKey(int key, boolean consume) {
        boolean wasPressed = (keyBits[key >> 6] & (long)(1 << key % 64)) != 0L;
        if (consume) {
            long[] bits = keyBits;
            int word = key >> 6;
            long mask = (long)(1 << key % 64);
            long allSet = (long)(-1);
            bits[word] &= (allSet - mask);
        }

        return wasPressed;
    }

    /**
     * Leaving the screen pauses the application, and coming back resumes the game.
     */
    public final void hideNotify() {
        Main.ms_Main.pauseApp();
    }

    public final void showNotify() {
        Main.resumeGame();
    }

    public static Player[] preloadedPlayers;
    public static VolumeControl volumeControl;
    public static Player currentPlayer;
    public static byte currentPriority;

    /**
     * Player states: free to start a track, preloading while a TrackThread prepares one, switching
     * while a new track waits for the old player to stop, and playing.
     */
    public static final int PLAYER_STATE_FREE = 1;
    public static final int PLAYER_STATE_PRELOADING = 2;
    public static final int PLAYER_STATE_PLAYING_STREAM = 3;
    public static final int PLAYER_STATE_PLAYING = 4;
    /**
     * Resource paths indexed by track id, in the same order as trackTable rows.
     */
    public static final String[] midiResourcePaths = new String[]{
            "/MS_Menu.mid", "/MS_Preview.mid", "/MS_Win.mid", "/MS_Lose.mid", "/FX_Strike.mid"
    };

    public static final int TRACK_TYPE_MIDI = 3;
    public static final int TRACK_FLAG_HAS_RESOURCE = 1;

    /**
     * Columns used: 0 is the player type (1, 2 or 3), 1 is the exact byte length read from the
     * resource, and 4 holds both the preload flag bit and the priority compared in playTrack.
     */
    public static final short[][] trackTable = new short[][]{
    	new short[]{TRACK_TYPE_MIDI, 6755, 0, 90, 0, 0}, 
    	new short[]{TRACK_TYPE_MIDI, 5966, 0, 90, 0, 0},  
    	new short[]{TRACK_TYPE_MIDI, 803, 0, 90, 0, 0},
    	new short[]{TRACK_TYPE_MIDI, 452, 0, 90, 0, 0},  
    	new short[]{TRACK_TYPE_MIDI, 142, 0, 90, 0, 0}  
    };
    
    
    

    /**
     * Builds a prefetched Player only for rows whose column 4 has TRACK_FLAG_HAS_RESOURCE. Every
     * row in the shown table has 0 there, so each track is instead loaded by
     * TrackThread.loadStream when it is played.
     */
    private static void preloadTracks() {
    	
         trackData = new byte[trackTable.length][];   

         int totalTracks = trackTable.length;
        
        preloadedPlayers = new Player[trackData.length];
        trackStreams = new InputStream[totalTracks];

       
        

        for (int trackIndex = 0; trackIndex < totalTracks; trackIndex++) {
            if ((trackTable[trackIndex][4] & TRACK_FLAG_HAS_RESOURCE) != 0) {

                try {
                     
                    InputStream resourceStream = instance.getClass().getResourceAsStream(midiResourcePaths[trackIndex]);
                    byte[] buffer = new byte[(int) trackTable[trackIndex][1]];  

                    // Read entire stream
                    int bytesRead = 0;
                    // Keeps reading until column 1's byte count has arrived, so that count has to
                    // match the resource's size.
                    while (bytesRead < trackTable[trackIndex][1]) {
                        int r = resourceStream.read(buffer, bytesRead, (int)trackTable[trackIndex][1] - bytesRead);
                        bytesRead += r;
                    }

                    resourceStream.close();

                    // Prepare stream for reuse
                    trackStreams[trackIndex] = new java.io.ByteArrayInputStream(buffer);

                    // Create Player for the track
                    preloadedPlayers[trackIndex] = Manager.createPlayer(
                            trackStreams[trackIndex],
                            (trackTable[trackIndex][0] == 1) ? "t" : "audio/midi");

                     
                    preloadedPlayers[trackIndex].prefetch();
                }
                catch (Exception ex) {
                }
            }
            else {
                 
                trackData[trackIndex] = null;
                
            }
        }
     
    }
    
    /**
     * loopsRemaining is stored even when music is off. A track of lower priority than the one
     * playing is dropped, and requests are ignored while preloading or already switching. From
     * playing, the state goes to switching so the new thread stops the old player first; from any
     * other state it goes to preloading.
     */
    public static void playTrack(int trackId, int loopCount) {

        loopsRemaining = loopCount;
        if (!musicEnabled)
            return;

        if (m_playerState == PLAYER_STATE_PLAYING) {

            if (currentPriority > trackTable[trackId][4])
                return; // higher priority rule
        }

        if (m_playerState == PLAYER_STATE_PRELOADING)
            return;

        if (m_playerState != PLAYER_STATE_PLAYING_STREAM) {
            m_playerState = (m_playerState == PLAYER_STATE_PLAYING) ? PLAYER_STATE_PLAYING_STREAM : PLAYER_STATE_PRELOADING;

            currentPriority = (byte) trackTable[trackId][4];
            TrackThread play = new TrackThread((byte) trackId, (byte) loopCount);
            play.start();
        }
    }

    /**
     * The state becomes free only when an open player was actually released; otherwise it is left
     * unchanged.
     */
    public static void stopPlayer() {
        try {
            if (currentPlayer != null && currentPlayer.getState() != Player.CLOSED) {
                currentPlayer.deallocate();
                currentPlayer.close();
                m_playerState = PLAYER_STATE_FREE;
            }
        } catch (Exception e) {
        }
    }

    public static InputStream[] trackStreams;
    public static byte[][] trackData;
    
    
    /**
     * A negative loop count is never counted down, so it never reaches 0 and END_OF_MEDIA then
     * frees nothing. Events from players other than currentPlayer only affect the loop counter.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA && loopsRemaining > 0) {
            loopsRemaining--;
        }

        if (player == currentPlayer) {
            if ((event == PlayerListener.END_OF_MEDIA && loopsRemaining == 0)
                    || event == PlayerListener.CLOSED
                    || event == PlayerListener.STOPPED) {

                m_playerState = PLAYER_STATE_FREE;
            } else if (event == PlayerListener.STARTED) {
                m_playerState = PLAYER_STATE_PLAYING;
            } else {
                return;
            }
        }
    }
    
    /**
     * The duration is divided by 100 before it is passed on, so 250 becomes 2 and anything under
     * 100 becomes 0.
     */
    public static void vibrate(int duration) {
        try {
            if (vibrationSupported && vibrationEnabled) {
               Vibration.start(duration / 100, 2);
            }
        } catch (Exception ignored) {
        }
    }
}
