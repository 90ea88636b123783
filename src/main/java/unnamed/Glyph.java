package unnamed;

/**
 * One laid out run of text in a TextLayout, or an inline icon
 * 
 */
public final class Glyph {

	/** The text of the run; null for an icon */
	public final String text;

	/** The x position; moved when the line is aligned */
	public int left;

	/** The y position */
	public final int top;

	/** The font style bits; -1 for an icon */
	public final int fontIndex;

	/** The RGB colour of the text, or the icon index when fontIndex is -1 */
	public final int color;

	public Glyph(String text,int left,int top,int fontIndex,int color) {
		this.text = text;
		// left is the only field that can change, so a line can be aligned after its glyphs are
		// made.
		this.left = left;
		this.top = top;
		this.fontIndex = fontIndex;
		this.color = color;
	}
}
