/*
 * Keeps one Player per named slot: load takes the parallel tables, loadNext opens the preloaded
 * slots one per call, and play opens any other slot when it is first played. Slots of type 1 are
 * music and loop without end, while slots of type 0 are effects. One effect slot and one wanted
 * music slot are tracked, so enable can resume the music and a new effect can cut off the last
 * one. Every failure is swallowed and leaves a null player, which play then skips.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * Plays the sound effects (.wav) and the music (.mid, looping) named by the canvas. A file that is
 * missing or cannot be played leaves its slot silent.
 */
public class SoundManager {

	String[] names;
	int[] types;
	int[] priorities;
	int[] preload;
	Player[] players;
	// next slot for loadNext
	int next;
	boolean enabled;
	// music slot that should be playing, -1 for none
	int music = -1;
	// effect slot played last
	int effect = -1;

	/**
	 * The arrays are kept as given, not copied, and all of them must be as long as names.
	 */
	public void load(String[] names, int[] types, int[] priorities, int[] preload, Object unused) {
		this.names = names;
		this.types = types;
		this.priorities = priorities;
		this.preload = preload;
		players = new Player[names.length];
		next = 0;
	}

	// Loads the next preloaded slot; returns how many slots are left, 0 when done.
	public int loadNext() {
		// Once next reaches the end, further calls change nothing and keep returning 0.
		if (next < names.length) {
			if (preload[next] != 0) {
				open(next);
			}
			next++;
		}
		return names.length - next;
	}

	private void open(int id) {
		// Because an opened slot is skipped, open can be called again safely, so play calls it on
		// every play.
		if (names[id] == null || players[id] != null) return;
		try {
			InputStream in = getClass().getResourceAsStream(names[id]);
			// Names ending in .mid are opened as MIDI and every other name as WAV.
			Player p = Manager.createPlayer(in, names[id].endsWith(".mid") ? "audio/midi" : "audio/x-wav");
			p.realize();
			p.prefetch();
			if (types[id] == 1) p.setLoopCount(-1);
			players[id] = p;
		} catch (Throwable t) {
		}
	}

	public boolean isLoaded(int id) {
		return players[id] != null;
	}

	public void enable() {
		enabled = true;
		if (music >= 0) play(music, false);
	}

	public void disable() {
		enabled = false;
		for (int i = players.length - 1; i >= 0; i--) {
			stop(i);
		}
	}

	// Plays a slot; restart begins it again when it is already playing.
	public void play(int id, boolean restart) {
		// The music slot is recorded before the enabled check, so a track asked for while sound is
		// off starts when enable runs.
		if (types[id] == 1) music = id;
		open(id);
		Player p = players[id];
		if (!enabled || p == null) return;
		if (types[id] == 0) {
			// An effect cuts the one before it unless that one has the higher priority.
			if (effect >= 0 && effect != id && players[effect] != null
					&& players[effect].getState() == Player.STARTED && priorities[effect] > priorities[id]) return;
			// Reached only when no higher-priority effect is still playing. Example: with effect 2
			// (priority 6) started, play(3) at priority 5 returned above, while play(3) at
			// priority 6 reaches this line and stops effect 2.
			if (effect >= 0 && effect != id) stop(effect);
			effect = id;
		} else {
			// Every other music slot is stopped, so only one track plays at a time.
			for (int i = players.length - 1; i >= 0; i--) {
				if (i != id && types[i] == 1) stop(i);
			}
		}
		try {
			// Without restart, a player that is already started keeps running, so repeated calls
			// do not make it stutter.
			if (restart || p.getState() != Player.STARTED) {
				if (restart) {
					p.stop();
					// Rewinding after the stop makes start play from the beginning.
					p.setMediaTime(0);
				}
				p.start();
			}
		} catch (Throwable t) {
		}
	}

	public void release(int id) {
		if (players[id] != null) {
			players[id].close();
			players[id] = null;
		}
		// Clearing music keeps enable from reopening a track that has been released.
		if (music == id) music = -1;
	}

	private void stop(int id) {
		try {
			if (players[id] != null) players[id].stop();
		} catch (Throwable t) {
		}
	}
}
