package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a result of any kind in a mix of sports
 * 
 */
public class Result extends Item {

	/** The event's number within its match */
	public final int number;
	
	/** The result kind; determines which extra values are read */
	public final byte kind;

	/** The event's time, from the digits of its minute (ten times the minute, 452 for 45+2); orders the events */
	public final int time;
	
	/** True if the primary is first; false if the secondary is first */
	public final boolean nameFirst;
	
	/** The primary display text info (always shown) */
	public final TextLayout primary;
	
	/** The secondary display text info */
	public final TextLayout secondary;
	
	/** The event details */
	public final String details;
	
	/** Specifies whether the result is marked; set from the state */
	public boolean scored = false;

	/**
	 * Creates a new Item representing a result of some kind
	 * 
	 * @param number the sport or game number
	 * @param kind the result kind
	 * @param time the event's time
	 * @param nameFirst true if the primary is first; false if the secondary is first
	 * @param primary the primary display text info (always shown)
	 * @param secondary the secondary display text info
	 * @param details the event details
	 */
	public Result(int number,byte kind,int time,boolean nameFirst,String primary,String secondary,String details) {
		// 21 is this item's type byte.
		super(false,false,(byte)21);
		this.number = number;
		this.kind = kind;
		this.time = time;
		this.nameFirst = nameFirst;

		this.details = details;
		
		// The text alignment depends on the name order
		int alignment;
		if(this.nameFirst) alignment = Graphics.LEFT;
		else alignment = Graphics.RIGHT;
		
		// Kind 1 is shown bold; read() also turns a scored kind 5 into kind 1.
		this.primary = TextLayout.layout(primary,MainCanvas.sideBarX,kind == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,false,alignment);
		if(secondary == null) this.secondary = null;
		else this.secondary = TextLayout.layout(secondary,MainCanvas.sideBarX,0,false,alignment);
		this.height = this.primary.height;
		if(this.secondary != null) this.height += this.secondary.height;
	}
	
	/**
	 * Sets the state
	 * 
	 * @param state the new state
	 */
	public void setState(int state) {
		switch(this.kind) {
			case 1: {
				// Kinds 1, 4 and 5 are marked for any positive state; kinds 2, 3 and any other
				// kind only for state 2.
				this.scored = state > 0;
				break;
			}
			case 2: {
				this.scored = state == 2;
				break;
			}
			case 3:
			default: {
				this.scored = state == 2;
				break;
			}
			case 4: {
				this.scored = state > 0;
				break;
			}
			case 5: {
				this.scored = state > 0;
				break;
			}
		}
	}

	/**
	 * @see unnamed.Item#copy(boolean, boolean)
	 */
	public Item copy(boolean reset,boolean clean) {
		if(clean) return this;
		return new Result(this.number,this.kind,this.time,this.nameFirst,TextLayout.textOf(this.primary),TextLayout.textOf(this.secondary),this.details);
	}

	/**
	 * Reads a result from the specified stream
	 */
	public static Item read(DataInputStream in) throws IOException {
		int number = in.readInt();
		byte kind = in.readByte();

		String home = in.readUTF();
		boolean nameFirst = in.readBoolean();
		String away = in.readUTF();

		String secondary = null;
		String details = null;
		switch(kind) {
			case 0: {
				// Location only
				break;
			}
			case 1: {
				// Game
				details = in.readUTF();
				if(details.length() == 0) details = null;
				break;
			}
			case 2: {
				// Score only
				String a = in.readUTF();
				// The score is joined to home in the same order as the names.
				secondary = nameFirst ? (home + ' ' + a) : (a + ' ' + home);
				break;
			}
			case 4: {
				StringBuffer sb = new StringBuffer();
				sb.append('(');
				sb.append(in.readUTF());
				sb.append(')');
				secondary = sb.toString();
				break;
			}
			case 5: {
				if(in.readBoolean()) { 
					// A scored penalty is handled as kind 1 from here on, including bolding and
					// setState.
					kind = 1;
					away += " (pen)";
				}
				else {
					away += " missed pen";
				}
				details = in.readUTF();
				if(details.length() == 0) details = null;
				break;
			}
		}
		
		String primary = nameFirst ? (home + ' ' + away) : (away + ' ' + home);
		
		StringBuffer sb = new StringBuffer();
		// The time is built from every digit in home. Example: "45+2" gives "452".
		for(int i = 0; i < home.length(); i++) {
			if(Character.isDigit(home.charAt(i))) sb.append(home.charAt(i));
		}
		
		int time;
		try {
			time = Integer.parseInt(sb.toString());
			// Values below 450 are scaled by ten, so 45+2 (452) sorts after 45 (450) and before 46
			// (460). A string with no digits, or too many, fails to parse and gives 0.
			if(time < 450) time *= 10; 
		}
		catch(Exception e) {
			time = 0;
		}
		
		return new Result(number,kind,time,nameFirst,primary,secondary,details);
	}
}
