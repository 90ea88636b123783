/*
 * Holds one chat contact: a name with '<', '>' and ';' replaced, its lowercase form, its phone
 * numbers, the chosen number and a record id. Each instance takes a fresh id from a static
 * counter. parseList builds contacts from a ';'-separated line of bare numbers or name<number>
 * entries.
 */
package unnamed;

import java.util.Vector;

public class Contact {
    private static final char[] FORBIDDEN_CHARS = new char[] {
        '<', '>', ';'
    };
    
    /**
     * Shared by all instances and pre-incremented in the constructor, so the first contact gets id
     * 1.
     */
    private static int idCounter;
    
    public final int id;
    
    public final String name;
    public final String lowerName;

    public final String[] numbers;
    
    /**
     * Index into numbers of the chosen number; -1 means none has been chosen yet.
     */
    public int numberIndex;
    
    /**
     * -1 until a caller sets it to the id of the stored record behind this contact.
     */
    public int recordId;


    static {
        idCounter = 0;
    }
    
    public Contact(String name, String number) {
        this(name, new String[] {number});
    }
            
    public Contact(String name, String[] numbers) {
        super();
        this.id = ++idCounter;
        this.name = sanitize(name);
        this.lowerName = this.name.toLowerCase();
        this.numbers = numbers;
        // A single number is chosen automatically. Zero numbers, several numbers or a null array
        // leave the choice open at -1.
        this.numberIndex = (numbers != null && numbers.length == 1 ? 0 : -1);
        this.recordId = -1;
    }

    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj != null) {
            if (this == obj) {
                result = true;
            } else if (obj instanceof Contact) {
                Contact contact = (Contact) obj;
                // Contacts match on the same instance id, on a shared record id other than -1, or
                // on equal names whose chosen numbers are equal.
                result = (this.id == contact.id ||
                        (recordId != -1 &&
                         recordId == contact.recordId) ||
                        (this.name.equals(contact.name) &&
                        this.numberIndex > -1 && contact.numberIndex > -1 &&
                        this.numbers[this.numberIndex].equals(contact.numbers[contact.numberIndex])));
            }
        }
        
        return result;
    }
    
    public static Contact[] parseList(String line) {
        Contact[] chatterList = null;
        
        if (line != null) {
            try {
                Vector chatters = new Vector();
                int semicolon = 0;
                int length = line.length();
                // Each pass consumes one entry and then jumps past its ';'. When no ';' is left,
                // the index jumps to the end. For "Ann<123>;456" this yields (Ann, 123) and then
                // (456, 456).
                for (int i = 0; i < length; i = (semicolon == -1 ? length : semicolon + 1)) {
                    int leftarrow = line.indexOf('<', i);
                    if (leftarrow == -1) {
                        semicolon = line.indexOf(';', i);
                        String singleNumber = (semicolon == -1 ? line.substring(i) : line.substring(i, semicolon));
                        chatters.addElement(new Contact(singleNumber, singleNumber));
                    } else {
                        String name = line.substring(i, leftarrow);
                        int rightarrow = line.indexOf('>', leftarrow);
                        if (rightarrow > -1) {
                            String number = line.substring(leftarrow + 1, rightarrow);
                            chatters.addElement(new Contact(name, number));
                        }
                        semicolon = line.indexOf(';', leftarrow);
                    }
                }
                
                chatterList = new Contact[chatters.size()];
                chatters.copyInto(chatterList);
            } catch (Exception e) {
            }
        }
        return chatterList;
    }
    
    private static String sanitize(String name) {
        String newName = "";

        if (name == null) {
            return newName;
        }

        name = name.trim();
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            for (int j = 0; j < FORBIDDEN_CHARS.length; j++) {
                if (chars[i] == FORBIDDEN_CHARS[j]) {
                    // A null name becomes the empty string. Each forbidden character becomes a
                    // space rather than being dropped, so " A<b> " becomes "A b " after the trim.
                    chars[i] = ' ';
                }
            }
        }
        return String.valueOf(chars);
    }
}
