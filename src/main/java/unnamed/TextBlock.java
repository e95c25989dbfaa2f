/*
 * Component that holds text broken into lines of a bitmap font and paints them one glyph height
 * apart. wrapText sets width, lines and height together, so subclasses call it during layout and
 * read lines afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextBlock extends Component {
	protected String[] lines;
	protected BitmapFont font;

	/** Creates a new instance of TextBlock */
	public TextBlock(String str, int width, BitmapFont f) {
		font = f;

		wrapText(width, str);
	}

	public TextBlock(BitmapFont f) {
		font = f;
	}

	public void reset() {
		lines = null;
	}

	public void refresh() {
	}

	/**
	 * Dzieli tekst na linie mieszczące się w podanej szerokości. Łamie linie
	 * na ostatniej spacji oraz na znakach nowej linii.
	 */
	public synchronized final void wrapText(int width, String text) {
		int i, lastSpace = -1, lineWidth = 0;
		this.width = width;

		StringBuffer buf = new StringBuffer( text );
		StringBuffer line = new StringBuffer("");
		Vector tempLines = new Vector();

		for (i = 0; i < text.length(); i++) {
			boolean proceed = true;
			char c = buf.charAt(i);

			if (c == ' ')
				lastSpace = i;

			// A line ends when the next character would reach the width, or at a newline. If a
			// space was seen on the line, the line is cut back to before it and scanning resumes
			// after it. With 5 px characters and width 20, "ab cd" gives "ab" and "cd". The
			// newline or that space is dropped, and a word with no space is split where it
			// overflows.
			if (lineWidth + font.charWidth(c) >= width || c == '\n') {
				if (lastSpace != -1 && c != '\n') {
					line.delete(line.length() - (i - lastSpace), line.length());

					i = lastSpace;
					c = buf.charAt(i);
				}

				tempLines.addElement(line.toString());
				line.delete(0, line.length());
				lineWidth = 0;

				if (c == '\n' || c == ' ')
					proceed = false;

				lastSpace = -1;
			}

			if (proceed) {
				lineWidth += font.charWidth(c);
				line.append(c);
			}
		}

		if (line.length() > 0)
			tempLines.addElement(line.toString());

		lines = new String[tempLines.size()];
		tempLines.copyInto(lines);
		tempLines.removeAllElements();

		height = font.glyphHeight * lines.length;
	}

	public synchronized void paint(Graphics g) {
		int offs = 0;

		for (int i = 0; i < lines.length; i++) {
			// Only lines that overlap the clip's vertical range are drawn.
			if (offs <= g.getClipY() + g.getClipHeight()
					&& offs + font.glyphHeight >= g.getClipY())
				font.drawAligned(g, lines[i], 0, offs, 0);

			offs += font.glyphHeight;
		}
	}
}
