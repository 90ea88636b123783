package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text label
 * 
 */
public final class Label2 extends Item {

	/** The text to use */
	public TextLayout text;
	
	/** True if the text is bold */
	public final boolean bold;
	
	/** The alignment of the text; one of Graphics.HCENTER, LEFT or RIGHT */
	public final int alignment;
	
	/** True if tags in the text (<b>, <font color=...>) are read as markup; false to show them as they are */
	public final boolean markup;
	
	/**
	 * Creates a new label
	 * 
	 * @param text the label's text
	 */
	public Label2(String text) {
		this(text,false,Graphics.LEFT);
	}
	
	/**
	 * Creates a new label
	 * 
	 * @param text the label's text
	 * @param bold true if the text is bold; false otherwise
	 * @param alignment the alignment of the text
	 */
	public Label2(String text,boolean bold,int alignment) {
		this(text,bold,alignment,true);
	}
	
	/**
	 * Creates a new label
	 * 
	 * @param text the label's text
	 * @param bold true if the text is bold; false otherwise
	 * @param alignment the alignment of the text
	 * @param markup true if tags in the text are read as markup; false to show them as they are
	 */
	public Label2(String text,boolean bold,int alignment,boolean markup) {
		// 3 is this item's type byte, the same one write() puts first on the stream.
		super(false,false,(byte)3);

		this.text = TextLayout.layout(text,MainCanvas.rightEdge,bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN,markup,alignment);
		this.bold = bold;

		// Any alignment other than LEFT, HCENTER or RIGHT is stored as LEFT.
		if(alignment == Graphics.LEFT || alignment == Graphics.HCENTER || alignment == Graphics.RIGHT) this.alignment = alignment;
		else this.alignment = Graphics.LEFT;	// set to default alignment
		
		this.markup = markup;
		// Example: text laid out 24 high gives a height of 25; if the layout is null, the line
		// height is used.
		this.height = this.text != null ? this.text.height + 1 : MainCanvas.lineHeight;
	}
	
	/**
	 * @see unnamed.Item#copy(boolean, boolean)
	 */
	public Item copy(boolean reset,boolean clean) {
		if(clean) return this;
		return new Label2(TextLayout.textOf(this.text),this.bold,this.alignment,this.markup);
	}
	
	/**
	 * @see unnamed.Item#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		
		if(obj != null) {
			if(this == obj) result = true;
			else if(obj instanceof Label2){
				Label2 lb = (Label2)obj;
				// Only the text is compared; bold, alignment and markup are ignored.
				result = (TextLayout.textOf(this.text)).equals(TextLayout.textOf(lb.text));
			}
		}
		
		return result;
	}
	
	/**
	 * @see unnamed.Item#write(java.io.DataOutputStream)
	 */
	public void write(DataOutputStream out) throws IOException{
		// The markup flag is not written, and read() uses the constructor that sets markup to
		// true.
		out.writeByte(3);
		out.writeUTF(TextLayout.textOf(this.text));
		out.writeInt(this.alignment);
		out.writeBoolean(this.bold);
	}

	/**
	 * Reads a label from the specified stream
	 */
	public static Item read(DataInputStream in) throws IOException {
		String text = in.readUTF();
		int alignment = in.readInt();
		boolean bold = in.readBoolean();
		
		return new Label2(text,bold,alignment);
	}
}
