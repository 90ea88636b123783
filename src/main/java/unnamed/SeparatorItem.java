/*
 * Separator item whose selected flag sets its height to 9 instead of 5. write emits type byte 4
 * and then the flag, and read takes just the flag that follows that byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SeparatorItem extends Item {
    public final boolean selected;
    
    public SeparatorItem(boolean selected) {
        super(false, false, (byte) 4);
        
        this.selected = selected;
        
        this.height = (this.selected ? 9 : 5);
    }
    
    public Item copy(boolean cloneKey, boolean cloneAll) {
        // Returns this same instance when cloneAll is set; otherwise a fresh separator with the
        // same flag.
        if (cloneAll) {
            return this;
        }
        return new SeparatorItem(this.selected);
    }
 
    public void write(DataOutputStream output) throws IOException {
        output.writeByte(4);
        
        output.writeBoolean(selected);
    }
    
    public static Item read(DataInputStream input) throws IOException {
        boolean selected     = input.readBoolean();

        return new SeparatorItem(selected);
    }    
}
