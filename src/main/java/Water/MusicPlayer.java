/*
 * Loads a MIDI track and a WAV clip from the application's resources through the media Manager,
 * realizing and prefetching each so it can start without a loading delay. The static enabled flag
 * is shared by every instance and gates only playLoop, while stopAll stops whichever players were
 * created.
 */
package Water;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class MusicPlayer {
	Player midiPlayer = null;
	Player wavPlayer = null;
	static int channelCount = 6;
	static boolean enabled = true;
	
	MusicPlayer() {
		loadPlayers();
	}
	
	public void loadPlayers() {
		// If any step throws, the stack trace is printed and the players not yet created stay
		// null.
		try {
			midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/s.mid"), "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			wavPlayer = Manager.createPlayer(getClass().getResourceAsStream("/b.wav"), "audio/x-wav");
			wavPlayer.realize();
			wavPlayer.prefetch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void playLoop() {
		if (enabled) {
			try {
				// A loop count of -1 repeats the track until stopAll stops it.
				midiPlayer.setLoopCount(-1);
				midiPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void resume() {
	}
	
	public void stopAll() {
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (wavPlayer != null) {
			try {
				wavPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void setEnabled(boolean enabled) {
		MusicPlayer.enabled = enabled;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
}
