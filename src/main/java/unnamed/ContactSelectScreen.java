/*
 * Drives a form screen where the user picks contacts for a ContactSelector, and builds the static
 * screens for listing, deleting and amending stored contacts. handleCommand dispatches on the
 * first character of the envelope text. It rebuilds items2 from empty each time and then either
 * redraws or returns to the parent screen. Stored contacts live in a static Vector loaded lazily
 * from the "contacts" record store, and addContact keeps it sorted by lowercase name. Labels,
 * choices and management commands refer to contacts by their position in that Vector, so an
 * insertion or removal changes what indices already on screen point to.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ContactSelectScreen extends FormScreen {
    /**
     * Command characters carried in button actions. AMEND_FRIEND and PREFIX_FRIEND share 'f' but
     * are read in different places: the first as a command, the second as the prefix of a checkbox
     * label key.
     */
    private final static char AMEND_FRIEND = 'f';
    private final static char ADD_FRIEND = 'g';
    private final static char SUBMIT_NEW_FRIEND = 'h';
    private final static char REMOVE_CONTACT = 'i';
    private final static char SUBMIT_CONTACT_SELECTION = 'j';
    private final static char CHOOSE_NUMBER = 'k';
    private final static char PREFIX_FRIEND = 'f';
    private final static char PREFIX_PHONE_CONTACT = 'c';
    
    private final ContactSelector selector;
    public final FormScreen parent;
    
    /**
     * Checkbox labels built once per 'a' command and reused by populateItems for every search, so
     * their checked state survives filtering.
     */
    private Label[] phoneContacts;
    private Label[] friendContacts;
    
    /**
     * Static, so stored contacts are loaded once and shared by every screen instance and by
     * buildScreen. It stays null until the first load.
     */
    private static Vector contacts = null;
    /**
     * Items currently shown, exposed through size and getItem.
     */
    private Vector items2;
    
    public ContactSelectScreen(String id, ContactSelector selector, FormScreen parent) {
        super(id, "contactselection", "Select contact", true, null, null, true);

        this.selector = selector;
        this.parent = parent;
        
        items2 = new Vector();
        
        // Back button; its action 'b' returns to the parent screen.
        commandButton = new ButtonItem(parent.subtitle, String.valueOf('b'));
    }
    
    public boolean handleCommand(Envelope envelope) {
        boolean eventHandled = true;
        String command = envelope.text;
        // Every command starts from an empty item list with focus and scrolling reset.
        clearItems();
        boolean updateDisplay = true;
        if (command.length() > 0) {
            int i;
            // The first character selects the action. The rest, where an action uses it, is an
            // index.
            char commandChar = command.charAt(0);
            switch (commandChar) {
                case 'b':
                    returnToParent();
                    // Control moves to another page, so this screen is not redrawn.
                    updateDisplay = false;
                    break;
                case 'a':
                    // Stored contacts are read from the record store on first use only.
                    if (contacts == null) {
                        loadContacts();
                    }
                    
                    // Removal buttons are listed only while the selector already holds contacts.
                    if (selector.getContactCount() > 0) {
                        items2.addElement(new Label2("Remove a Contact", true, 1));
                        
                        // Each removal button carries 'i' plus the contact's position in the
                        // selector, e.g. "i2" for the third.
                        for (int index = 0; index < selector.getContactCount(); index++) {
                            Contact contact = selector.getContact(index);
                            items2.addElement(new ButtonItem(contact.name,
                                    8, null, 
                                    String.valueOf(REMOVE_CONTACT) + index, 
                                    1, false));
                        }
                        items2.addElement(new SeparatorItem(false));
                    }
                    
                    items2.addElement(new Label2("Add a Contact", true, 1));
                    
                    // Both add buttons lead to an entry form: 'f' asks for a name and number, 'g'
                    // for a screen name.
                    items2.addElement(new ButtonItem("New contact (with mobile number)", 
                            4, null, String.valueOf(AMEND_FRIEND), 
                            1, false));
                    items2.addElement(new ButtonItem("New contact (with screen name)", 
                            4, null, String.valueOf(ADD_FRIEND), 
                            1, false));
                    
                    items2.addElement(new SeparatorItem(false));
                    
                    Vector friendContacts = Contact2.getContacts();
                    // Stored contacts plus friend contacts decide whether a list, a search field
                    // or the empty message is shown.
                    int contactcount = contacts.size() + friendContacts.size();
                    if (contactcount > 0) {
                        // The search field appears only above ten contacts, with this screen
                        // registered as its listener.
                        if (contactcount > 10) {
                            TextEditor searchField = new TextEditor("search", "Search", "", 10, 0, 0);
                            searchField.setListener(this);
                            items2.addElement(searchField);
                        }
                        
                        int size;
                        if (friendContacts == null || friendContacts.size() == 0) {
                            this.friendContacts = null;
                        } else {
                            size = friendContacts.size();
                            this.friendContacts = new Label[size];
                            for (i = 0; i < size; i++) {
                                Contact2 contact = (Contact2) friendContacts.elementAt(i);
                                // Friend labels are keyed 'f' plus the address and show the
                                // address as their text.
                                this.friendContacts[i] = Label.createWithFlag(
                                        String.valueOf(PREFIX_FRIEND) + contact.address, 
                                        contact.address, null, false);
                            }
                        }
                        
                        if (contacts == null || contacts.size() == 0) {
                            phoneContacts = null;
                        } else {
                            size = contacts.size();
                            phoneContacts = new Label[size];
                            for (i = 0; i < size; i++) {
                                Contact contact = (Contact) contacts.elementAt(i);
                                // Phone labels are keyed 'c' plus the position in contacts, which
                                // the selection submit parses back into an index; "c4" refers to
                                // contacts.elementAt(4).
                                phoneContacts[i] = Label.createWithFlag(
                                        String.valueOf(PREFIX_PHONE_CONTACT) + i, 
                                        contact.name, null, false);
                            }
                        }
                        
                        // null means no filter, so every label is listed.
                        populateItems(null);
                    } else {
                        items2.addElement(new Label2("Contacts Unavailable",
                                true, 4));
                        items2.addElement(new Label2("You have no stored contacts or Tortenor is unable to view them."));
                    }
                    break;
                case ADD_FRIEND:
                    items2.addElement(new TextEditor("screenname", "Screen Name",
                            "", 20, 1, 0));
                    items2.addElement(new ButtonItem("Add", 4,
                            null, String.valueOf(SUBMIT_NEW_FRIEND),
                            4, true));
                    break;
                case AMEND_FRIEND:             
                    items2.addElement(new TextEditor("to", "Name", "",
                            20, 1, 0));
                    items2.addElement(new TextEditor("number", "Number", "",
                            20, 1, 2));
                                        
                    // Checkbox; when it is checked on submit, the new contact is also written to
                    // the record store.
                    items2.addElement(new Label((byte) 8, "remember",
                            "Store contact for future use", 
                            "add", 0, null));
                    
                    items2.addElement(new ButtonItem("Add", 4,
                                null, String.valueOf(SUBMIT_NEW_FRIEND),
                                4, true));
                    break;
                case SUBMIT_NEW_FRIEND:
                    TextEditor nameField = null;
                    TextEditor numberField = null;
                    boolean storeContact = false;
                    // Submitted fields are picked up by label. The screen-name form has one
                    // editor, which serves as both name and number.
                    for (i = 0; i < envelope.lines.length; i++) {
                        Item item = envelope.lines[i];
                        int type = item.type;
                        if (type == 7) {
                            if (((TextEditor)item).label.equals("to")) {
                                nameField = (TextEditor)envelope.lines[i];
                            } else if (((TextEditor)item).label.equals("number")) {
                                numberField = (TextEditor)envelope.lines[i];
                            } else if (((TextEditor)item).label.equals("screenname")) {
                                nameField = (TextEditor)envelope.lines[i];
                                numberField = (TextEditor)envelope.lines[i];
                            }
                        } else if (type == 8){
                            if (((Label)item).label.equals("remember")) {
                                storeContact = ((Label)item).hasFlag(1);
                            }
                        }
                    }
                    
                    // Only a checked box persists the contact. The record is name and number
                    // joined by '~', and the new record id is kept so later deletes and amends can
                    // target it.
                    if (storeContact) {                        
                        RecordStore contactsStore = null;
                        try {
                            contactsStore = RecordStore.openRecordStore("contacts", true);
                            
                            String record = nameField.getValue() + "~" + numberField.getValue();
                            byte[] data = record.getBytes();
                            int recordid = contactsStore.addRecord( data, 0, data.length);
                            
                            addContact(nameField.getValue(), new String[] {numberField.getValue()}, recordid);
                        } catch (Exception e) {

                        } finally {
                            // Closing is attempted even when opening failed; any exception there,
                            // including one from a null store, is ignored.
                            try {
                                contactsStore.closeRecordStore();
                            } catch (Exception e) { }
                        }
                    }
                    
                    // The selector receives a new contact whether or not it was stored.
                    selector.addContact(new Contact(nameField.getValue(), numberField.getValue()));
                    
                    returnToParent();
                    updateDisplay = false;
                    break;
                case REMOVE_CONTACT:
                    // The text after the command character is the selector index, e.g. "i2"
                    // removes index 2.
                    int index = Integer.parseInt(command.substring(1));
                    selector.removeContact(index);
                    returnToParent();
                    updateDisplay = false;
                    break;
                case SUBMIT_CONTACT_SELECTION:
                    int count = (envelope.lines == null ? 0 : envelope.lines.length);
                    for (i = 0; i < count; i++) {
                        if (envelope.lines[i] != null && envelope.lines[i].type == 8) {
                            Label label = (Label) envelope.lines[i];
                            // Only checked labels (flag 1) with a non-empty key are considered.
                            if (!(label.hasFlag(1) && label.label.length() > 0)) {
                                continue;
                            }
                            switch (label.label.charAt(0)) {
                                case PREFIX_PHONE_CONTACT:
                                    index = -1;
                                    try {
                                        index = Integer.parseInt(label.label.substring(1));
                                    } catch (NumberFormatException e) { }
                                    // Unparsable keys leave index at -1 and, like out-of-range
                                    // keys, are skipped.
                                    if (index > -1 && index < contacts.size()) {
                                        Contact contact = (Contact) contacts.elementAt(index);
                                        if (contact != null) {
                                            
                                        switch (contact.numbers.length) {
                                            case 0: break;
                                            case 1: 
                                                selector.addContact(contact);
                                                break;
                                            default:
                                                // Several numbers: let the user pick one
                                                Item choice;
                                                // The choice starts on the previously chosen number,
                                                // or on the first when none was chosen. Its label is
                                                // the contacts index, so CHOOSE_NUMBER can find the
                                                // contact again.
                                                int selectedNumber = (contact.numberIndex == -1 ? 0 : contact.numberIndex);
                                                choice = new Choice2(Integer.toString(index),
                                                    contact.name, selectedNumber, 
                                                    contact.numbers, contact.numbers, null, true);
                                                
                                                items2.addElement(choice);
                                                
                                                break;
                                        }
                                        }
                                    }
                                    break;
                                case PREFIX_FRIEND:
                                    // A friend becomes a contact whose name and number are both
                                    // the label's text.
                                    selector.addContact(new Contact(TextLayout.textOf(label.resource),
                                                    TextLayout.textOf(label.resource)));
                                    break;
                            }
                        }
                    }
                    
                    // Choices remain only when some contact has several numbers. In that case the
                    // screen stays, with a heading at the top and a Submit button that sends
                    // CHOOSE_NUMBER; otherwise selection is done and control returns.
                    if (items2.size() > 0) {
                        items2.insertElementAt(new Label2(
                                "Select the number to send to.",
                                true, 4), 0);
                        items2.addElement(new ButtonItem("Submit",
                                4, null, 
                                String.valueOf(CHOOSE_NUMBER),
                                4, true));
                        break;
                    } else {
                        returnToParent();
                        updateDisplay = false;
                    }
                    break;
                case CHOOSE_NUMBER:
                    count = (envelope.lines == null ? 0 : envelope.lines.length);
                    for (i = 0; i < count; i++) {
                        // Items of type 10 are the number choices added by the selection step.
                        if (envelope.lines[i] != null && envelope.lines[i].type == 10) {
                            Choice2 choice = (Choice2) envelope.lines[i];
                            
                            Contact contactCopy = null;
                            try {
                                // The choice label gives the contacts index. A bad label or index
                                // leaves the reference null, and that choice is skipped.
                                contactCopy = (Contact) (contacts.elementAt(Integer.parseInt(choice.label)));
                            } catch (Exception e) { }
                            
                            if (contactCopy != null) {
                                // This changes the element held in the shared contacts Vector
                                // itself, so the chosen number stays with that contact for later
                                // selections.
                                contactCopy.numberIndex = choice.selected;
                                selector.addContact(contactCopy);
                            }
                        }
                    }
                    
                    returnToParent();
                    updateDisplay = false;
                    break;
                default:
                    // Unknown command characters report the event as unhandled but still redraw
                    // the cleared screen.
                    eventHandled = false;
                    break;
            }
        }

        if (updateDisplay) {
            layout(true);
            
            // On the worker thread the page is shown again. Otherwise it is only refreshed when it
            // is already the current page.
            if (TortenorMIDlet.isWorkerThread()) {
                TortenorMIDlet.showPage(this);
            } else if (MainCanvas.currentPage == this) {
                MainCanvas.refreshScreen();
            }
        }
        return eventHandled;
    }
    
    public void search(String searchtext) {
        // Counts the fixed items ahead of the contact list. With n selector contacts these are a
        // heading, n removal buttons and a separator (n + 2), the add heading, two add buttons and
        // a separator (4), and the search field (1), giving n + 7. With none the count is 4 + 1 =
        // 5.
        int defaultSize = (selector.getContactCount() > 0 ? selector.getContactCount() + 7 : 5);

        // Truncates items2 back to those fixed items, dropping the previous results before new
        // ones are appended.
        items2.setSize(defaultSize);
        populateItems(searchtext);

        if (items2.size() == defaultSize) {
            items2.addElement(new Label2("No contacts match this search."));
        }

        layout(true);
        if (MainCanvas.currentPage == this) {
            MainCanvas.refreshScreen();
        }
    }
    
    public int size() {
        return items2.size();
    }
    
    public Item getItem(int index) {
        if (index > -1 && index < items2.size()) {
            return (Item) items2.elementAt(index);
        }
        // Indices outside the list yield null.
        return null;
    }
    
    private void returnToParent() {
        TortenorMIDlet.showPage(parent);
    }
    
    private void clearItems() {
        focusedItem = null;
        if (items2 != null) {
            items2.removeAllElements();
        }
        scrollOffset = 0;
    }
    
    private void populateItems(String searchtext) {
        boolean searching = false;
        String lowerCaseText;

        // An empty search text is treated like null and lists everything.
        if (searchtext != null) {
            if (searchtext.length() > 0) {
                lowerCaseText = searchtext.toLowerCase();
                searching = true;
            } else {
                lowerCaseText = null;
            }
        } else {
            lowerCaseText = null;
        }
        
        int i, matchCount, matches;
        matchCount = 0;
        matches = 0;
        // A submit button goes above the list as well as below it.
        items2.addElement(new ButtonItem("Add checked contacts",
            4, null,
            String.valueOf(SUBMIT_CONTACT_SELECTION),
            4, false));
        
        if (friendContacts != null) {
            items2.addElement(new Label2("Tortenor Friends",
                    true, 4));
            
            // matches is reused here as the loop bound.
            for (i = 0, matches = friendContacts.length; i < matches; i++) {
                Label label = friendContacts[i];
                
                // Checked labels stay listed even when they don't match, so a search never hides a
                // selection. Matching is a case-insensitive substring test, e.g. "an" matches
                // "Joanna".
                if (!searching ||
                    label.hasFlag(1) ||
                    TextLayout.textOf(label.resource).toLowerCase().indexOf(lowerCaseText) > -1) {
                    items2.addElement(label);
                    matchCount++;
                }
            }
            
            // With no matches, the last element is still the section heading just added, so it is
            // removed.
            if (matchCount == 0) {
                items2.removeElementAt(items2.size() - 1);
            }
        }
        
        int phoneContactMatchCount = 0;
        if (phoneContacts != null) {
            items2.addElement(new Label2("Phone Contacts",
                    true, 4));
            for (i = 0, matches = phoneContacts.length; i < matches; i++) {
                Label label = phoneContacts[i];
                if (!searching ||
                    label.hasFlag(1) ||
                    TextLayout.textOf(label.resource).toLowerCase().indexOf(lowerCaseText) > -1) {

                    items2.addElement(label);
                    phoneContactMatchCount++;
                }
            }

            if (phoneContactMatchCount == 0) {
                items2.removeElementAt(items2.size() - 1);
            }
        }
        
        // When both sections are empty, the no-match message replaces the bottom submit button.
        if (matchCount == 0 && phoneContactMatchCount == 0) {
            items2.addElement(new Label2("No matches found", false,
                4));
        } else {
            items2.addElement(new ButtonItem("Add checked contacts",
                    4, null,
                    String.valueOf(SUBMIT_CONTACT_SELECTION),
                    4, false));
        }
    }
    
    private static void loadContacts() {
        RecordStore contactStore = null;
        
        try {
            // Opens the store, creating it if absent, and reads records in enumeration order.
            // addContact sorts them as they arrive.
            contactStore = RecordStore.openRecordStore("contacts", true);
            RecordEnumeration records = contactStore.enumerateRecords(null, null,
                    false);

            if (contacts == null) {
                contacts = new Vector();
            }
            
            // Each record is stored as "name~number"
            while (records.hasNextElement()) {
                int recordid = records.nextRecordId();
                String record = new String(contactStore.getRecord(recordid));
                // Splits at the first '~', so "Ann~123" gives name "Ann" and number "123". A
                // record without '~' makes substring throw, which ends loading through the catch
                // and keeps the contacts read so far.
                String recName = record.substring(0, record.indexOf("~"));
                String recNumber = record.substring(record.indexOf("~") + 1,
                        record.length());
                
                addContact(recName, new String[] {recNumber}, recordid);
            }
        } catch (Exception e) {
            
        } finally {
            try {
                // A store that never opened leaves contactStore null, and the resulting exception
                // is ignored.
                contactStore.closeRecordStore();
            } catch (Exception e) { }
        }
    }
    
    private static int parseIndex(String command, int asciIndex) {
        // With offset 13, "+managesingle7" gives 7, while "+managesinglex" gives -1.
        int index = -1;
        try {
            index = Integer.parseInt(command.substring(asciIndex));
        } catch (NumberFormatException e) { }
        return index;
    }
    
    private static Contact getContact(int index) {
        Contact contact = null;
        // Returns null for indices outside the list, including -1 from parseIndex.
        if (index > -1 && index < contacts.size()) {
            contact = (Contact) contacts.elementAt(index);
        }
        return contact;
    }
    
    /**
     * Builds the contact-management screen named by the command prefix and publishes it. A command
     * matching no prefix publishes nothing.
     */
    public static void buildScreen(Envelope envelope, String cacheId) {
        FormScreen contentScreen = null;
        
        String command = envelope.text;
        // Lists stored contacts as buttons whose actions carry their position, e.g.
        // "+managesingle0" for the first.
        if (command.startsWith("+managecontacts")) {
            if (contacts == null) {
                loadContacts();
            }
            
            Item[] contactsSubmenu;

            if (contacts.size() > 0) {
                contactsSubmenu = new Item[contacts.size() + 1];
                contactsSubmenu[0] = new Label2("Choose contact",
                        true, 1);
                for (int i = 0; i < contacts.size(); i++) {
                    Contact contact = (Contact) contacts.elementAt(i);
                    contactsSubmenu[i + 1] = new ButtonItem(
                            contact.name, "+managesingle" + i);
                }
            } else {
                contactsSubmenu = new Item[1];
                contactsSubmenu[0] = new Label2("You have no contacts stored in Tortenor. You can save contacts when you create messages.");
            }

            contentScreen = new FormScreen(cacheId, "+managecontacts", "Manage Contacts",
                    true, null, contactsSubmenu);
        } else if (command.startsWith("+managesingle")) {
            int index = parseIndex(command, "+managesingle".length());
            Contact contact = getContact(index);
            Vector contactMenu = new Vector();
            if (contact != null) {
                // Only the first number is shown here and offered for editing.
                contactMenu.addElement(new Label2(
                        "Name: " + contact.name + "\n" +
                        "Number: " + contact.numbers[0]));
                contactMenu.addElement(new ButtonItem("Delete", "+contactdelete" + index));
                contactMenu.addElement(new ButtonItem("Amend", "+contactamend" + index));
            } else {
                contactMenu.addElement(new Label2("The contact's details could not be loaded."));
            }
            Item[] items = new Item[contactMenu.size()];
            contactMenu.copyInto(items);
            
            contentScreen = new FormScreen(cacheId, "+managesingle",
                "Manage Contact", true, null, items);
        } else if (command.startsWith("+contactdelete")) {
            int index = parseIndex(command, "+contactdelete".length());
            
            Contact contact = getContact(index);
            String complete = "";
            if (contact != null) {
                // Only a contact with a record id is deleted; otherwise nothing changes and the
                // message stays empty. A removal shifts every later contact down one position.
                if (contact.recordId != -1) {
                    RecordStore contactsStore = null;
                    try {
                        // The store is opened without being created, so a missing store ends in
                        // the failure message.
                        contactsStore = RecordStore.openRecordStore("contacts", false);
                        contactsStore.deleteRecord(contact.recordId);
                        contacts.removeElementAt(index);
                        complete = "Contact deleted";
                    } catch (Exception e) {
                        complete = "Contact not deleted";
                    } finally {
                        try {
                            if (contactsStore != null) {
                                contactsStore.closeRecordStore();
                            }
                        } catch (Exception e) {}
                    }
                }
            }
            
            Item[] items = new Item[2];
            items[0] = new Label2(complete);
            items[1] = new ButtonItem("Manage Contacts", "+managecontacts");

            contentScreen = new FormScreen(cacheId, command,
                "Delete Contact", true, null, items);
        } else if (command.startsWith("+contactamend")) {
            int index = parseIndex(command, "+contactamend".length());

            Contact contact = getContact(index);
            Item[] items;
            
            if (contact != null) {
                items = new Item[3];
                // Editors start with the current name and first number. Submit carries
                // "+amendform" plus the index.
                items[0] = new TextEditor("name", "Name", contact.name,
                            20,
                            1, 0);
                items[1] = new TextEditor("number", "Number", contact.numbers[0],
                            20,
                            1, 2);
                items[2] = new ButtonItem("Submit",
                        4, null,
                        "+amendform" + index, 4, true);
            } else {
                items = new Item[1];
                items[0] = new Label2("The contact's details could not be loaded.");
            }
            
            contentScreen = new FormScreen(cacheId,
                command, "Amend Contact", true, null, items);
        } else if (command.startsWith("+amendform")) {
            int index = parseIndex(command, "+amendform".length());
            
            Contact contact = getContact(index);
            int i;
            String name = "";
            String number = "";
            // Values are collected by editor label; a missing editor leaves its string empty.
            for (i = 0; i < envelope.lines.length; i++) {
                Item item = envelope.lines[i];
                if (item.type == 7) {
                    TextEditor editor = (TextEditor) item;
                    if (editor.label.equals("name")) {
                        name = editor.getValue();
                    } else if (editor.label.equals("number")) {
                        number = editor.getValue();
                    }
                }
            }
            
            String complete = "";
            // Both values are required before anything is written.
            if (name.equals("") || number.equals("")) {
                complete = "Please go back and enter a name and number.";
            } else {
                Contact c = new Contact(name, number);
                if (contact != null) {
                    // Carrying the old record id over makes the write replace that record rather
                    // than add a new one.
                    c.recordId = contact.recordId;
                }
                RecordStore contactsStore = null;
                try {
                    contactsStore = RecordStore.openRecordStore("contacts", false);

                    String record = name + "~" + number;
                    byte[] recordData = record.getBytes();
                    
                    if (c.recordId == -1) {
                        // Without a record id, the amended contact is stored as a new record.
                        contactsStore.addRecord(recordData, 0, recordData.length);
                    } else {
                        contactsStore.setRecord(c.recordId, recordData, 0, recordData.length);
                    }

                    
                    // The new contact replaces the one at the same position without re-sorting, so
                    // an amended name can sit out of order.
                    contacts.setElementAt(c, index);
                    complete = "Contact updated.";
                } catch (Exception e) {
                    complete = "Failed to update contact.";
                } finally {
                    try {
                        if (contactsStore != null) {
                            contactsStore.closeRecordStore();
                        }
                    } catch (Exception e) {}
                }
            }
            
            Item[] items = new Item[2];
            items[0] = new Label2(complete);
            items[1] = new ButtonItem("Manage Contacts",
                    4, null,
                    "+managecontacts", 1, true);
            
            contentScreen = new FormScreen(cacheId,
                command, "Amend Contact", true, null, items);
        }
        
        if (contentScreen != null) {
            // Hands the finished screen to ChatController together with the request envelope.
            ChatController.publishScreen(envelope, contentScreen);
        }
    }
    
    /**
     * Builds a contact with the given record id and inserts it into the static list by lowercase
     * name.
     */
    private static void addContact(String recName, String[] recNumbers, int recID) {
        Contact contact = new Contact(recName, recNumbers);
        contact.recordId = recID;
        
        int count = contacts.size();
        if (count == 0) {
            contacts.addElement(contact);
        } else {
            // The scan runs from the end and finds the last entry whose name is not greater than
            // the new one, then inserts after it. For [amy, bob], adding ann: bob compares
            // greater, amy compares less, so ann lands at position 1.
            boolean inserted = false;
            // Keep the list sorted by name, skipping exact duplicates
            for (int i = count - 1; !inserted && i > -1; i--) {
                Contact existingContact = (Contact) contacts.elementAt(i);
                int comparison = contact.lowerName.compareTo(existingContact.lowerName);
                if (comparison == 0 && recNumbers.length == 1 &&
                        existingContact.numbers.length == 1 &&
                        recNumbers[0].equals(existingContact.numbers[0])) {
                    inserted = true;
                } else if (comparison > -1) {
                    contacts.insertElementAt(contact, i + 1);
                    inserted = true;
                }
            }

            // Names that sort below every existing entry go to the front.
            if (!inserted) {
                contacts.insertElementAt(contact, 0);
            }
        }
    }
}
