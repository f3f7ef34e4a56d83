/*
 * Loads a missing file, an unnamed slot and a MIDI file, checks that loadNext counts down to 0,
 * and checks that play returns quietly while sound is not enabled.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundManagerTest {

	@Test
	public void loadingRunsToTheEndPastAMissingFile() {
		SoundManager sound = new SoundManager();
		sound.load(new String[] {"missing.wav", null, "19.mid"}, new int[] {0, 0, 1}, new int[] {5, 5, 6},
				new int[] {1, 0, 1}, null);
		int left = -1;
		for (int i = 0; i < 3; i++) {
			left = sound.loadNext();
		}
		assertEquals(0, left);
		sound.play(0, true);
		sound.play(1, true);
	}
}
