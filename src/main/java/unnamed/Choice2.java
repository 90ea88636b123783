package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A choice item with a list of options
 * 
 */
public final class Choice2 extends Label {

	/** The list of options */
	public final TextLayout[] values;
	
	/** An optional name for each option */
	public final String[] names;
	
	/** Optional metadata */
	public final String[] types;

	/** True if an option must be chosen; false if the choice may stay empty */
	public final boolean required;
	
	/** The number of items in the choice list */
	public final int optionCount;

	/** The current selection */
	public int selected;
	
	/** The initial selection */
	public final int initial;
	
	/** The option that has the focus; -1 if none */
	public int focusedIndex = -1;
	
	/**
	 * Creates a select list
	 * 
	 * @param title the choice's title
	 * @param resource the choice's resource
	 * @param initial the initial value
	 * @param values the choice's options
	 * @param names the choice's option names
	 * @param types the choice's option types
	 * @param required true if an option must be chosen; false if the choice may stay empty
	 */
	public Choice2(String title,String resource,int initial,String[] values,String[] names,String[] types,boolean required) {
		// 10 is this item's type byte, the same one write() puts first on the stream.
		super((byte)10,title,resource,null);
		
		// Copy the options
		this.optionCount = values.length;
		TextLayout[] vals = new TextLayout[this.optionCount];
		for(int i = 0; i < this.optionCount; i++) vals[i] = TextLayout.layout(values[i],MainCanvas.sideBarX,0,true);
		
		// An initial value at or past the option count means no selection (-1). initial is stored
		// as given, so a reset copy applies the same rule again.
		this.selected = initial < this.optionCount ? initial : -1;
		this.initial = initial;
		this.values = vals;
		this.names = names;
		this.types = types;
		this.required = required;

		// Example: a resource 12 high and three options 12 high each give 2 + 12 + 36 = 50.
		this.height = 2;
		if(resource != null) this.height += this.resource.height;
		for(int i = 0; i < this.values.length; i++) this.height += this.values[i].height;
	}
	
	/**
	 * Creates a select list from the specified options
	 * 
	 * @param title the choice's title
	 * @param resource the choice's resource
	 * @param initial the initial value
	 * @param values the choice's options
	 * @param names the choice's option names
	 * @param types the choice's option types
	 * @param required true if an option must be chosen; false if the choice may stay empty
	 */
	public Choice2(String title,TextLayout resource,int initial,TextLayout[] values,String[] names,String[] types,boolean required) {
		super((byte)10,title,TextLayout.textOf(resource),null);

		this.optionCount = values.length;
		this.selected = initial < this.optionCount ? initial : -1;
		this.initial = initial;
		this.values = values;
		this.names = names;
		this.types = types;
		this.required = required;

		this.height = 2;
		if(resource != null) this.height += this.resource.height;
		for(int i = 0; i < this.values.length; i++) this.height += this.values[i].height;
	}

	/**
	 * Resets the user interaction info
	 */
	public void reset() {
		this.focusedIndex = -1;
	}
	
	/**
	 * @see unnamed.Item#copy(boolean, boolean)
	 */
	public Item copy(boolean reset,boolean clean) {
		if(clean) return this;
		int selected = reset ? this.initial : this.selected;
		// The copy shares the laid-out options and the name and type arrays. With reset, the
		// selection goes back to the initial value.
		return new Choice2(this.label,this.resource,selected,this.values,this.names,this.types,this.required);
	}

	/**
	 * @see unnamed.Item#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		
		if(obj != null) {
			if(this == obj) result = true;
			else if(obj instanceof Choice2){
				Choice2 ch = (Choice2)obj;
				
				// Equality includes the current selection, so the same list with a different pick
				// is unequal.
				result = this.label.equals(ch.label) &&
						 this.resource.equals(ch.resource) &&
						 this.required == ch.required &&
						 this.optionCount == ch.optionCount &&
						 this.selected == ch.selected &&
						 this.values.length == ch.values.length &&
						 this.names.length == ch.names.length &&
						 this.types.length == ch.types.length;
				
				if(result) for(int i = this.values.length - 1; result && i > -1; i--) if(!this.values[i].equals(ch.values[i])) result = false;
				if(result) for(int i = this.names.length - 1; result && i > -1; i--) if(!this.names[i].equals(ch.names[i])) result = false;
				if(result) for(int i = this.types.length - 1; result && i > -1; i--) if(!this.types[i].equals(ch.types[i])) result = false;
			}
		}
		
		return result;
	}

	/**
	 * @see unnamed.Item#write(java.io.DataOutputStream)
	 */
	public void write(DataOutputStream out) throws IOException{
		out.writeByte(10);
		out.writeUTF(this.label == null ? "" : this.label);
		out.writeUTF(TextLayout.textOf(this.resource));
		
		// Only the current selection is written, not the initial value. After reading, the saved
		// selection becomes the initial one.
		out.writeShort(this.selected);
		
		// names and types are written at the same indices as values, so they must be at least as
		// long as values.
		short count = 0;
		if(this.values != null) {
			count = (short)this.values.length;
		}
		
		out.writeShort(count);
		for(int i = 0; i < count; i++) {
			out.writeUTF(TextLayout.textOf(this.values[i]));
			out.writeUTF(this.names[i]);
			out.writeUTF(this.types[i]);
		}
		
		out.writeBoolean(this.required);
	}
	
	/**
	 * Reads a select list from the specified stream
	 */
	public static Item read(DataInputStream in) throws IOException {
		String label = in.readUTF();
		String resource = in.readUTF();
		
		short selected = in.readShort();
		
		short count = in.readShort();
		String[] values = new String[count];
		String[] names = new String[count];
		String[] types = new String[count];
		
		for(int i = 0; i < count; i++) {
			values[i] = in.readUTF();
			names[i] = in.readUTF();
			types[i] = in.readUTF();
		}
		
		boolean required = in.readBoolean();
		
		// The plain option strings are laid out again by the String constructor.
		return new Choice2(label,resource,selected,values,names,types,required);
	}
}
