package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A content channel
 * 
 */
public final class Channel extends Item {
	
	/** The channel name */
	public final String name;
	
	/** The channel title */
	public final String title;
	
	/** The layout for the title */
	public final TextLayout text;
	
	/** True if the channel can be viewed; false otherwise */
	public final boolean visible;
	
	/** The colour behind the channel's logo */
	public final long accentColor;
	
	/** The channel level */
	public final int level;
	
	/** True if the channel is enabled; false otherwise */
	public final boolean enabled;
	
	/** The channel description */
	public final String description;
	
	/** The first items on this channel's page */
	public final ButtonItem[] firstItems;
	
	/** The second items on this channel's page */
	public final ButtonItem[] secondItems;

	/** A Hashtable of channel names to the actual channel */
	public static Hashtable registry = new Hashtable();
	
	/**
	 * Default constructor
	 * 
	 * @param name the channel name
	 * @param title the channel title
	 * @param txt the title layout
	 * @param accentColor the colour behind the channel's logo
	 * @param level the channel level
	 * @param enabled true if the channel is enabled; false otherwise
	 * @param description the channel description
	 * @param items the first channel items
	 * @param items2 the second channel items
	 */
	public Channel(String name,String title,String txt,long accentColor,int level,boolean enabled,String description,ButtonItem[] items,ButtonItem[] items2) {
		// 11 is this item's type byte, the same one write() puts first on the stream.
		super(true,false,(byte)11);
		this.name = name;
		this.title = title;
		
		// A null or empty text falls back to the title. write() stores "" when the two match, and
		// this restores it.
		if(txt == null || txt.length() == 0) txt = title;
		this.text = TextLayout.layout(txt,MainCanvas.sideBarX,0,true);
		// Example: a title laid out 24 high gives a height of 26; if the layout is null, the line
		// height plus 2 is used.
		this.height = this.text != null ? this.text.height + 2 : MainCanvas.lineHeight + 2;
		
		this.accentColor = accentColor;
		this.level = level;
		this.enabled = enabled;
		this.description = description;
		this.firstItems = items;
		this.secondItems = items2;
		boolean setItem = true;
		if(isRegistered(name)) {
			Channel ch = Channel.find(name);
			if (ch != null) {
				// Keeps a registered channel whose items would be lost
				if (ch.firstItems != null && ch.firstItems.length > 0 && (items == null || items.length == 0))
					setItem = false;
				else if(ch.secondItems != null && ch.secondItems.length > 0 && (items2 == null || items2.length == 0))
					setItem = false;
			}
		}
		// Only a channel that goes into the registry takes one of the service slots below.
		if(setItem) {
			registry.put(name,this);
	
			// Registers special utility channels
			if(name.equals("chat")) {
				ChatController.chatService = this;
				this.visible = false;
			}
			else {
				if(name.equals("irc")) {
					ChatController.ircService = this;
					this.visible = false;
				}
				else {
					if(name.equals("text")) {
						ChatController.textService = this;
						this.visible = false;
					}
					else {
						if(name.equals("sportwatch")) {
							SportWatch.service = this;
							this.visible = false;
						}
						else {
							if (name.equals("myplace")) {
								ChatController.myPlaceService = this;
								this.visible = false;
							}
							else {
								// Hides the root channel
								if(name.equals("root")) this.visible = false;
								else {
									// Shows only channels with a positive level
									this.visible = level > 0;
								}
							}
						}
					}
				}
			}
		}else {
			// A channel kept out of the registry fills no service slot; its visibility comes from
			// its level alone, whatever its name.
			visible = this.level > 0;
		}
	}
		
	/**
	 * @see unnamed.Item#copy(boolean, boolean)
	 */
	public Item copy(boolean reset,boolean clean) {
		if(clean) return this;
		// The copy goes through the constructor with the same item arrays, so it replaces this
		// channel in the registry under the same name.
		return new Channel(this.name,this.title,TextLayout.textOf(this.text),this.accentColor,this.level,this.enabled,this.description,this.firstItems,this.secondItems);
	}

	/**
	 * Returns the specified channel 
	 * 
	 * @param name the channel name
	 * @return the corresponding channel; or null if not available
	 */
	public static Channel find(String name) {
		if(Channel.isRegistered(name)) return (Channel)registry.get(name);
		else return null;
	}

	/**
	 * Returns true if the specified channel name has already been registered; false otherwise
	 * 
	 * @param name the channel name
	 * @return true if the specified channel name has already been registered; false otherwise
	 */
	public static boolean isRegistered(String name) {
		// Hashtable does not accept a null key, so a null name counts as never registered.
		if(name != null) return registry.containsKey(name);
		else return false;
	}

	/**
	 * @see unnamed.Item#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		
		if(obj != null) {
			if(this == obj) result = true;
			else {
				if(obj instanceof Channel){
					Channel ch = (Channel)obj;
					// Two channels are equal when their names match; every other field is ignored.
					result = this.name.equals(ch.name);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @see unnamed.Item#write(java.io.DataOutputStream)
	 */
	public void write(DataOutputStream out) throws IOException{
		out.writeByte(11);
		out.writeUTF(this.name);
		out.writeUTF(this.title);
		
		// save some space and don't store the title if it is the same as the text
		String txt = TextLayout.textOf(this.text);
		out.writeUTF(txt.equals(this.title) ? "" : txt);
		out.writeLong(this.accentColor);
		// The level is narrowed to a short, so a level outside the short range does not survive a
		// write and read.
		out.writeShort(this.level);
		out.writeBoolean(this.enabled);
		out.writeUTF(this.description);
		out.writeShort(0); // these items are not persisted
		out.writeShort(0);
	}
	
	/**
	 * Reads a channel from the specified stream
	 */
	public static Item read(DataInputStream in) throws IOException {
		String name = in.readUTF();
		String title = in.readUTF();
		String txt = in.readUTF();
		if(txt.length() == 0) txt = title;
		long accentColor = in.readLong();
		int level = in.readShort();
		boolean enabled = in.readBoolean();
		String description = in.readUTF();
		
		short count = in.readShort();
		ButtonItem[] firstItems = null;
		// A count of zero or less leaves the array null. Each item on the stream starts with a
		// type byte, which is skipped.
		if(count > 0) {
			firstItems = new ButtonItem[count];
			
			for(int i = 0; i < count; i++) {
				// Skips the item type
				in.readByte();
				ButtonItem ar = (ButtonItem) ButtonItem.read(in);
				
				firstItems[i] = ar;
			}
		}
		
		count = in.readShort();
		ButtonItem[] secondItems = null;
		if(count > 0) {
			secondItems = new ButtonItem[count];
			
			for(int i = 0; i < count; i++) {
				// Skips the item type
				in.readByte();
				ButtonItem ar = (ButtonItem) ButtonItem.read(in);
				
				secondItems[i] = ar;
			}
		}
		
		return new Channel(name,title,txt,accentColor,level,enabled,description,firstItems,secondItems);
	}
}
