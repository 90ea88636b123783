package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A message folder: one of the fixed ones (kinds 1 to 4) or one the user made
 * 
 */
public class Category extends Item {
	
	/** A list of this device's user-defined categories */
	private static Vector instances = new Vector();
	
	/** The category kind */
	public int kind;
	
	/** The category label */
	public String label;
	
	/** True if the user may delete the folder; false for the fixed ones */
	public boolean deletable;
	
	/** True if the category is visible; false otherwise */
	public final boolean visible;
	
	/** The messages in this folder; can be empty */
	private Vector children = new Vector();
	
	/**
	 * Creates a new category with the specified attributes
	 * 
	 * @param kind the category kind
	 * @param label the category label
	 */
	private Category(int kind,String label) {
		// 17 is this item's type byte, the same one write() puts first on the stream.
		super(false,false,(byte)17);

		this.kind = kind;
		this.label = label;
		
		// Initialize one of the fixed folders
		switch(kind) {
			case 1: {
				this.visible = true;
				
				// A fixed folder is never deleted
				this.deletable = false;
				
				break;
			}
			case 2: {
				this.visible = false;

				// A fixed folder is never deleted
				this.deletable = false;

				break;
			}
			case 3: {
				this.visible = false;

				// A fixed folder is never deleted
				this.deletable = false;

				break;
			}
			case 4: {
				this.visible = false;

				// A fixed folder is never deleted
				this.deletable = false;

				break;
			}
			default: {
				// Other folders are visible
				this.visible = true;
				
				// The user's own folders may be deleted
				this.deletable = true;
			}
		}
		
		// Inserts the category into the proper position in the list
		int i, j = instances.size(), k = -1;
		
		// Keeps the list sorted by ascending kind, with a new entry placed after any of equal
		// kind. Example: kinds 1, 2, 5 plus a new kind 3 gives k = 2, so it goes in before 5.
		for(i = 0; k == -1 && i < j; i++) if(kind < ((Category)instances.elementAt(i)).kind) k = i;
		if(k > -1) instances.insertElementAt(this,k);
		else instances.addElement(this);
		Link.register(this);
	}
	
	/**
	 * Returns the number of messages in this folder
	 * 
	 * @return the number of messages in this folder
	 */
	public int childCount() {
		return this.children.size();
	}
	
	/**
	 * Returns the specified message
	 * 
	 * @param i the index of the message to retrieve
	 * @return the specified message
	 */
	public Link childAt(int i) {
		// A negative or out-of-range index gives null rather than throwing.
		if (i > -1 && this.children.size() > i)
			return (Link)this.children.elementAt(i);
		else
			return null;
	}
	
	/**
	 * Adds the specified message to this folder
	 * 
	 * @param link the message to add
	 * @return true if the message was added; false otherwise
	 */
	public boolean addChild(Link link) {
		// Vector.contains uses equals, so a message already in the folder is refused and the list
		// is left unchanged.
		if(this.children.contains(link)) return false;
		else {
			// Inserts the child into the proper position in the list
			int i, j = this.children.size(), k = -1;

			// Children are kept in descending sortOrder, with a new child placed after any of
			// equal order. Example: orders 9, 5, 2 plus a new 5 gives k = 2, so it goes in before
			// 2.
			for(i = 0; k == -1 && i < j; i++) if(link.sortOrder > ((Link)this.children.elementAt(i)).sortOrder) k = i;
			if(k > -1) this.children.insertElementAt(link,k);
			else this.children.addElement(link);

			return true;
		}
	}
	
	/**
	 * Removes the specified message from this folder
	 * 
	 * @param link the message to remove
	 */
	public void removeChild(Link link) {
		this.children.removeElement(link);
	}
	
	/**
	 * @see unnamed.Item#copy(boolean, boolean)
	 */
	public Item copy(boolean reset,boolean clean) {
		// A kind has one category: a copy of a registered one is that one
		if(clean || Category.find(this.kind) != null) return this;
		// The constructor adds the new category to the list of instances.
		return new Category(this.kind,this.label);
	}

	/**
	 * Registers a new category of the specified kind with the given label
	 * 
	 * @param kind the kind of the new category
	 * @param label the new category's label
	 */
	public static void register(int kind,String label) {
		// An existing kind keeps its category and label; only a new kind is created and saved.
		if(Category.find(kind) == null) {
			Category cat = new Category(kind,label);
			// The record index is kept so unregister can delete the stored record.
			cat.index = TortenorMIDlet.saveRecord(cat,"settings");
		}
	}

	/**
	 * Returns the category of the specified kind
	 * 
	 * @param kind the kind of category to retrieve
	 * @return the corresponding category; or null if not available
	 */
	public static Category find(int kind) {
		int i = Category.indexOf(kind);
		if(i > -1) return (Category)instances.elementAt(i);
		else return null;
	}

	/**
	 * Returns the position of the specified category in the list
	 * 
	 * @param kind the kind of category to locate
	 * @return the index of the corresponding category
	 */
	private static int indexOf(int kind) {
		int i, j = instances.size(), k = -1;

		for(i = 0; k == -1 && i < j; i++) {
			if(((Category)instances.elementAt(i)).kind == kind) k = i;
		}

		return k;
	}

	/**
	 * Permanently removes the specified category
	 * 
	 * @param kind the kind of the category to remove
	 */
	public static void unregister(int kind) {
		int i = Category.indexOf(kind);
		
		if(i > -1) {
			Category cat = Category.find(kind);
			
			// A category that has no record index (-1) is only dropped from the list.
			if(cat != null && cat.index != -1) TortenorMIDlet.deleteRecord(cat.index,"settings");
			instances.removeElementAt(i);
		}
	}
	
	/**
	 * Returns this device's user-defined categories
	 * 
	 * @param visibleOnly true if only visible categories should be returned; false for all categories
	 * @return the ordered list of categories 
	 */
	public static Category[] getAll(boolean visibleOnly) {
		// Both branches return a new array in ascending kind order.
		if(!visibleOnly) return Category.toArray(Category.instances);
		else {
			int j = Category.instances.size();
			Vector v = new Vector(j);
			Category cat;
			
			for(int i = 0; i < j; i++) {
				cat = (Category)Category.instances.elementAt(i);
				if(cat.visible) v.addElement(cat);
			}
			
			return Category.toArray(v);
		}
	}
	
	/**
	 * Clears the list of categories
	 */
	public static void clear() {
		// Only the in-memory list is emptied; no stored record is deleted.
		Category.instances.removeAllElements();
	}

	/**
	 * Converts the specified vector of categories into an array
	 * 
	 * @param v the vector to convert
	 * @return the corresponding array
	 */
	private static Category[] toArray(Vector v) {
		Category[] cats = new Category[v.size()];
		for(int i = 0; i < cats.length; i++) cats[i] = (Category)v.elementAt(i);
		return cats;
	}

	/**
	 * @see unnamed.Item#write(java.io.DataOutputStream)
	 */
	public void write(DataOutputStream out) throws IOException{
		out.writeByte(17);
		// Record layout: type byte 17, int kind, UTF label. read() starts at the kind, so the
		// caller must consume the type byte first.
		out.writeInt(this.kind);
		out.writeUTF(this.label);
	}

	/**
	 * Reads a category from the specified stream
	 */
	public static Item read(DataInputStream in) throws IOException {
		int kind = in.readInt();
		String label = in.readUTF();
		
		// Reading a kind that is already listed updates that category's label and adds no
		// duplicate. A category created here is listed but not saved.
		Category cat = Category.find(kind);
		if(cat == null) cat = new Category(kind,label);
		else cat.label = label;
		
		return cat;
	}
}
