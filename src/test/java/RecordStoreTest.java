/*
 * Damages the "rd" store in two ways and checks that loadRecords rebuilds the defaults each time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordStoreTest {

	@Test
	public void aWrongMarkerOrRecordCountRebuildsTheStore() throws Exception {
		Game.start();
		RecordStore store = RecordStore.openRecordStore("rd", false);
		// Record 1 starts with 5 instead of the 7 marker, and record 2 is two bytes, far short of
		// the 1705 bytes of a rebuilt one.
		store.setRecord(1, new byte[] {5, 1, 3}, 0, 3);
		store.setRecord(2, new byte[] {7, 1}, 0, 2);
		store.closeRecordStore();
		Game.canvas().loadRecords();
		// The defaults are marker 7, settings byte 2 and language 0, and the score record ends
		// with -1 at index 1704.
		assertArrayEquals(new byte[] {7, 2, 0}, Game.record(1));
		byte[] scores = Game.record(2);
		assertEquals(1705, scores.length);
		assertEquals(-1, scores[1704]);

		store = RecordStore.openRecordStore("rd", false);
		// This time record 1 carries the 7 marker, but an added third record makes the count
		// wrong, so the store goes back to two records.
		store.setRecord(1, new byte[] {7, 1, 1}, 0, 3);
		store.addRecord(new byte[1], 0, 1);
		store.closeRecordStore();
		Game.canvas().loadRecords();
		store = RecordStore.openRecordStore("rd", false);
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();
		assertArrayEquals(new byte[] {7, 2, 0}, Game.record(1));
	}
}
