/*
 * Holds the menu state as statics that every screen shares: init sizes the page tables, TextTable
 * fills pages 0-3, and maxItemWidth measures whichever page current names.
 */
import javax.microedition.lcdui.Font;

public class Menu {

	// items of page 0 main, 1 mode, 2 pause, 3 options, 4 languages
	static String[][] items;
	// title of each page, null for none
	static String[] titles;
	// [0] cursor, [1] the drawn copy
	static byte[] selection;
	// page shown
	static byte current;

	static void init(int pages) {
		items = new String[pages][];
		titles = new String[pages];
		selection = new byte[2];
	}

	// width of the widest item of the page shown, with the 20 px padding a side that menu panels get
	static int maxItemWidth(Font font) {
		int w = 0;
		// items[current] must already be filled. Example: if the widest item is 50 px, the result
		// is 90.
		for (int i = items[current].length - 1; i >= 0; i--) {
			w = Math.max(w, font.stringWidth(items[current][i]));
		}
		return w + 40;
	}
}
