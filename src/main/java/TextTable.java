/*
 * Reads a language file into lines by hand, splitting on '\n' and dropping '\r', then deals the
 * lines out to static tables: texts, the titles and items of Menu pages 0-3, and the help lines
 * with their key hints. Each new instance overwrites those statics, so only the language loaded
 * last is live. Menu.init must have run first, with at least four pages.
 */
import java.io.InputStreamReader;
import java.util.Vector;

/*
 * The texts of one language, read from the UTF-8 resource /<code>.txt, one entry a line:
 * lines 0-41 are the texts, lines 42-45 the menu pages 0-3 (title first, then the items, split
 * by '@'; an empty title is none), and every later line is a help line. A help line may end in
 * '@' and a key hint, which is drawn on that line.
 */
public class TextTable {

	static String[] texts;
	static String[] hints;
	static int lineCount;
	static int entryCount;
	static int[] entryRows;
	static String[] entryTexts;
	String code;

	TextTable(String code) {
		this.code = code;
		Vector lines = new Vector();
		try {
			// A read error keeps the lines read before it; a missing file leaves no lines, so
			// every text stays null and the tables stay empty.
			InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/" + code + ".txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c = in.read(); c >= 0; c = in.read()) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			in.close();
		} catch (Exception e) {
		}
		texts = new String[42];
		// With fewer than 42 lines, the texts past the end of the file stay null.
		for (int i = 0; i < 42 && i < lines.size(); i++) {
			texts[i] = (String) lines.elementAt(i);
		}
		for (int page = 0; page < 4 && 42 + page < lines.size(); page++) {
			Vector parts = split((String) lines.elementAt(42 + page));
			String title = (String) parts.elementAt(0);
			Menu.titles[page] = title.length() == 0 ? null : title;
			// Every part after the title becomes an item, so a line without '@' gives a page with
			// a title and no items.
			Menu.items[page] = new String[parts.size() - 1];
			for (int i = 1; i < parts.size(); i++) {
				Menu.items[page][i - 1] = (String) parts.elementAt(i);
			}
		}
		lineCount = Math.max(lines.size() - 46, 0);
		hints = new String[lineCount];
		entryRows = new int[lineCount];
		entryTexts = new String[lineCount];
		entryCount = 0;
		for (int i = 0; i < lineCount; i++) {
			Vector parts = split((String) lines.elementAt(46 + i));
			// hints[i] takes the part before any '@'. The part after it goes to the next free
			// entry, and entryRows records which line it belongs to, so only the first entryCount
			// entries are filled.
			hints[i] = (String) parts.elementAt(0);
			if (parts.size() > 1) {
				entryRows[entryCount] = i;
				entryTexts[entryCount++] = (String) parts.elementAt(1);
			}
		}
	}

	String languageCode() {
		return code;
	}

	private static Vector split(String line) {
		Vector parts = new Vector();
		int start = 0;
		// Example: "Move@4" gives "Move" and "4", "a@@b" gives "a", "" and "b", and a trailing '@'
		// adds a final empty part.
		for (int at = line.indexOf('@'); at >= 0; at = line.indexOf('@', start)) {
			parts.addElement(line.substring(start, at));
			start = at + 1;
		}
		parts.addElement(line.substring(start));
		return parts;
	}
}
