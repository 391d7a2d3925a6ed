/*
 * Carries out one playTrack request on its own thread. If a track is still playing it stops that
 * player and spins until the state reads free, then loads the track's bytes into memory, creates a
 * player with the content type for the track's type, applies the volume and loop count, and starts
 * it. All of its state goes through GameCanvas's static fields, and the result ends up in
 * m_playerState.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public final class TrackThread extends Thread {
    public byte mId;
    public byte mLoops;
   
    public ByteArrayInputStream mStream;
    /**
     * Counts threads currently inside run.
     */
    public static int activeCount = 0;

     
    public TrackThread(byte id, byte loops) {
        this.mId = id;
        this.mLoops = loops;
    }
 
    public final void run() {
        activeCount++;  
      
        // Stop the track that is still playing and wait until the player is released
        if (GameCanvas.m_playerState ==  GameCanvas.PLAYER_STATE_PLAYING_STREAM) { 
            GameCanvas.stopPlayer();

         
            // Busy-waits until stopPlayer or playerUpdate reports the old player closed or stopped.
            while (GameCanvas.m_playerState != GameCanvas.PLAYER_STATE_FREE) {
                Thread.yield();
            }
        }

        // Start actual playback
         
        playSelected(mId ,  mLoops);

         
        try {
        	
        	 
            // Releases the in-memory copy; it stays null for flagged tracks or when loading
            // failed.
            if (mStream != null)
                mStream.close();
            
        } catch (Exception ignored) {
        }
 
        activeCount--;   
    }

     
    private void playSelected(byte trackId, byte loopCount) {
       
    	 
        // Checked again here because music may have been switched off after playTrack started this
        // thread.
        if(!GameCanvas.musicEnabled) {
    		return;
        }
        try {

             // Each known type loads the bytes the same way; a type outside 1..3 matches neither
             // switch, so nothing plays and the state is left as it was.
             switch (GameCanvas.trackTable[trackId][0]) { 
            case 1:
                loadStream( trackId);
                break;

            case 2:
                loadStream( trackId);
                break;

            case GameCanvas.TRACK_TYPE_MIDI:
                loadStream( trackId);
                break;
            }

            switch ( GameCanvas.trackTable[trackId][0]) { 

                case 1:
                    createAndStart(trackId, loopCount, "t");
                    return;

                case 2:
                    createAndStart( trackId, loopCount, "application/x-smaf");
                    return;

                case GameCanvas.TRACK_TYPE_MIDI:
                    createAndStart( trackId, loopCount, "audio/midi");
                    break;
            }

        } catch (Exception e) {
        }

    }

     
    private boolean loadStream(  int trackId ) {
        byte[] buffer;

        try {

            // Flagged tracks already have a prefetched player from preloadTracks, so mStream stays
            // null for them.
            if ((GameCanvas.trackTable[trackId][4] & GameCanvas.TRACK_FLAG_HAS_RESOURCE) != 0) return true;
            
            buffer = new byte[(int) GameCanvas.trackTable[trackId][1]];   
            InputStream rs = GameCanvas.instance.getClass().getResourceAsStream(GameCanvas.  midiResourcePaths [trackId]);
            int totalRead = 0;
            while (totalRead < GameCanvas.trackTable[trackId][1]) {
                int read = rs.read(buffer, totalRead, (int) GameCanvas.trackTable[trackId][1] - totalRead);
                totalRead = totalRead + read;
            }
            rs.close();

            mStream = new ByteArrayInputStream(buffer);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

     
    private boolean createAndStart(  int trackId, int loops, String mime) {
        try {

            // Get existing player or create a new one from mStream 
            GameCanvas.currentPlayer = (GameCanvas.trackTable[trackId][4] & GameCanvas.TRACK_FLAG_HAS_RESOURCE) != 0? GameCanvas.preloadedPlayers[trackId]: Manager.createPlayer(mStream, mime);

            // Realize & set volume
            GameCanvas.currentPlayer.realize();
            // realize() has to come first, since a player that is not yet realized cannot hand out
            // its controls.
            GameCanvas.volumeControl = (VolumeControl) ((Controllable) GameCanvas.currentPlayer).getControl("VolumeControl");
            GameCanvas.volumeControl.setLevel(GameCanvas.volumeLevels[GameCanvas.volumeIndex]);

             
            GameCanvas.currentPlayer.setLoopCount(loops); 
            // Registers the canvas so that playerUpdate can follow this player's events.
            GameCanvas.currentPlayer.addPlayerListener(GameCanvas.instance);
            GameCanvas.currentPlayer.start();
            // playerUpdate sets the same state on STARTED; setting it here as well covers either
            // order.
            GameCanvas.m_playerState = GameCanvas.PLAYER_STATE_PLAYING;
            return true;

        } catch (Exception e) {
        	// Going back to free on failure keeps a later playTrack from being blocked by the
        	// preloading state.
        	GameCanvas.m_playerState = GameCanvas.PLAYER_STATE_FREE;
            return false;
        }
    }

	 
}
