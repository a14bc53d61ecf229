/*
 * Plays game music: loadPlayers builds one media player per track from game resource entries, and
 * a background thread loop watches the static trackIndex and playRequested fields, starting the
 * requested track while sound is on. A failed start plays a short Nokia Sound clip and keeps the
 * request pending so the loop retries it.
 */
package POP;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer extends Thread {
	static int trackIndex;
	static Player[] players;
	static boolean playRequested;
	static Player currentPlayer;
	static Sound sound;

	static {
		playRequested = false;
	}

	MusicPlayer() {
		loadSound();
	}

	static final void loadPlayers() {
		players = new Player[24];
		for (int i = 0; i < 24; i++) {
			// A failing track leaves its slot null; playTrack then throws a NullPointerException,
			// which its outer catch logs.
			try {
				String mimeType = (i == 9 || i == 13 || i == 14 || i == 15) ? "audio/amr"
						: "audio/midi";

				// Track i is stored at resource entry i + 6, so track 0 reads entry 6 and track 23
				// reads entry 29.
				final byte[] data = PrinceGameCanvas.readEntry(i + 6, false);
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				players[i] = Manager.createPlayer(is, mimeType);
				final VolumeControl vc = (VolumeControl) players[i]
						.getControl("VolumeControl");
				vc.setLevel(1);
			} catch (Exception e) {
			}
		}
	}

	// Returns true when playback failed and should be requested again.
	public static final boolean playTrack(final int trackIndex) {
		if ((trackIndex < 0) || (trackIndex == 23))
			return false;

		try {
			stopPlayer(trackIndex);
			currentPlayer = players[trackIndex];
			try {
				players[trackIndex].start();
			} catch (MediaException e) {
				sound.play(1);
				return true;
			}

		} catch (Exception e) {
			ErrorLog.recordError(e, "Load MID " + trackIndex);
		}
		return false;
	}

	public static final void stopPlayer(final int reason) {

		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (MediaException e) {
				System.out.println("Erreur d'arret");
			}
			currentPlayer.deallocate();
		}
	}

	public final void run() {
		for (;;) {
			if (PrinceGameCanvas.soundOn && playRequested) {
				// A true result keeps the request set, so the next pass retries the same track.
				playRequested = playTrack(trackIndex);
			}
		}
	}

	final void loadSound() {
		try {
			final byte[] bytes = new byte[11];
			DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/empty.ott"));
			is.readFully(bytes, 0, 11);
			is.close();
			System.gc();
			sound = new Sound(bytes, 1);
		} catch (Exception e) {
		}
	}
}
