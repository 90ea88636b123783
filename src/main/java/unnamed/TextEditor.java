/*
 * Implements an editable text item of type 7 driven by phone keypad codes, with three entry modes
 * chosen by flag bits: multi-tap text, digits only, and a price mode that keeps the value as
 * digits, a point and two decimals. Edits go through pressKey, typeChar, backspace or setText.
 * Each changes value and cursor and then calls notifyChanged, which rebuilds the asterisk mask and
 * passes the new value to the attached listener's search. Multi-tap state lives in lastKey,
 * lastChar and keyCycle: repeating a key replaces the character just entered with the next one in
 * its cycle, and resetKeyState commits it. shiftState selects lowercase or uppercase tables, and
 * writeTo and readFrom store configuration and text in one fixed record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextEditor extends Label {
    /**
     * Each table lists one key's characters in cycle order. The first entry is what a single press
     * inserts, and each further press of the same key steps to the next entry, wrapping back to
     * the start.
     */
    private static final char[] KEY_0_CHARS = {
        ' ', '0'
    };
    private static final char[] KEY_1_CHARS = {
        '.', '1','\'','@',',','-','?','!','"','(',')','&','\u00A3','$','_','/',':', ';', '+', '%', '*', '='
    };
    private static final char[] KEY_2_LOWER_CHARS = {
        'a', 'b', 'c', '2', '\u00E0', '\u00E1', '\u00E2', '\u00E3', '\u00E4', '\u00E5', '\u00E6', '\u00E7'
    };
    private static final char[] KEY_2_UPPER_CHARS = {
        'A', 'B', 'C', '2', '\u00C0', '\u00C1', '\u00C2', '\u00C3', '\u00C4', '\u00C5', '\u00C6', '\u00C7'
    };
    private static final char[] KEY_3_LOWER_CHARS = {
        'd', 'e', 'f', '3', '\u00E8', '\u00E9', '\u00EA', '\u00EB'
    };
    private static final char[] KEY_3_UPPER_CHARS = {
        'D', 'E', 'F', '3', '\u00C8', '\u00C9', '\u00CA', '\u00CB'
    };
    private static final char[] KEY_4_LOWER_CHARS = {
        'g', 'h', 'i', '4', '\u00EC', '\u00ED', '\u00EE', '\u00EF'
    };
    private static final char[] KEY_4_UPPER_CHARS = {
        'G', 'H', 'I', '4', '\u00CC', '\u00CD', '\u00CE', '\u00CF'
    };
    private static final char[] KEY_5_LOWER_CHARS = {
        'j', 'k', 'l', '5'
    };
    private static final char[] KEY_5_UPPER_CHARS = {
        'J', 'K', 'L', '5'
    };
    private static final char[] KEY_6_LOWER_CHARS = {
        'm', 'n', 'o', '6', '\u00F1', '\u00F2', '\u00F3', '\u00F4', '\u00F5', '\u00F6', '\u00F8'
    };
    private static final char[] KEY_6_UPPER_CHARS = {
        'M', 'N', 'O', '6', '\u00D1', '\u00D2', '\u00D3', '\u00D4', '\u00D5', '\u00D6', '\u00D8'
    };
    /**
     * Keys 7 and 9 carry four letters, so their digit comes fifth in the cycle.
     */
    private static final char[] KEY_7_LOWER_CHARS = {
        'p', 'q', 'r', 's', '7', '\u00DF'
    };
    private static final char[] KEY_7_UPPER_CHARS = {
        'P', 'Q', 'R', 'S', '7', '\u00DF'
    };
    private static final char[] KEY_8_LOWER_CHARS = {
        't', 'u', 'v', '8', '\u00F9', '\u00FA', '\u00FB', '\u00FC'
    };
    private static final char[] KEY_8_UPPER_CHARS = {
        'T', 'U', 'V', '8', '\u00D9', '\u00DA', '\u00DB', '\u00DC'
    };
    private static final char[] KEY_9_LOWER_CHARS = {
        'w', 'x', 'y', 'z', '9'
    };
    private static final char[] KEY_9_UPPER_CHARS = {
        'W', 'X', 'Y', 'Z', '9'
    };

    /**
     * Maximum length of value in characters; zero or less means no limit. In price mode the point
     * and both decimals count toward it.
     */
    public final int maxLength;
    public final int minLength;
    public final boolean numeric;
    public final boolean decimal;
    public final boolean masked;
    public final boolean formatted;

    public int scrollX = 0;
    /**
     * Key code of a multi-tap character still open for cycling, or -1 when none is pending.
     */
    public int lastKey = -1;
    /**
     * Set when a numeric, unmasked value starts with '*'. The next key press or backspace clears
     * the value before editing.
     */
    public boolean replaceOnType;
    /**
     * 0 selects lowercase tables. 1 selects uppercase for one character and is cleared by
     * resetKeyState, backspace and typeChar. 2 selects uppercase until shift is cycled again.
     */
    public int shiftState;
    /**
     * Same length as value, all asterisks except the last character while it is still being
     * cycled.
     */
    private String maskedText;
    public TextLayout formatter;
    /**
     * Insertion point from 0 to value.length(); characters go in at this index. setText can leave
     * it past the end, which getCursor corrects.
     */
    private int cursor;
    /**
     * The character the pending key last produced, used to find the next entry in keyCycle.
     */
    private char lastChar;
    private char[] keyCycle;
    private ContactSelectScreen listener;

    public TextEditor(String label, String resource, String value, int maxLength, int minLength, int flags) {
        super((byte) 7, label, resource, value, flags, null);

        this.maxLength = maxLength;
        this.minLength = minLength;
        // Flag 8 makes a price editor, which is also numeric, as flags 2 and 4 are. Flag 1 masks
        // the text, and flag 16 lays it out over several lines.
        decimal = hasFlag(8);
        numeric = hasFlag(2) || decimal || hasFlag(4);
        masked = hasFlag(1);
        formatted = hasFlag(16);

        // Prices are padded to two decimals: empty becomes 0.00, 5 becomes 5.00, 5. becomes 5.00
        // and 5.5 becomes 5.50. A value with more than two decimals is left as given.
        if (decimal) {
            if ((value == null) || (value.length() == 0)) {
                value = "0.00";
            }
            else {
                int decp = value.indexOf('.');
                int len = value.length();

                if (decp == -1) {
                    value += ".00";
                }
                else if (decp == len - 1) {
                    value += "00";
                }
                else if (decp == len - 2) {
                    value += "0";
                }
            }
        }
        if (value == null) {
            value = "";
        }
        this.value = value;

        // The cursor starts after the last character, so typing appends.
        cursor = this.value.length();
        formatter = formatted ? TextLayout.layout(value, MainCanvas.textClipRight, 0, false) : null;

        if (masked) {
            updateMask();
        }
        else {
            maskedText = null;
        }
        replaceOnType = numeric && !masked && (value.length() > 0) && (value.charAt(0) == '*');

        updateHeight();
    }

    public void reset() {
        cursor = value.length();
        scrollX = 0;
        lastKey = -1;
        shiftState = 0;
    }

    public void pressKey(int key) {
        boolean changed = false;
        int len = value.length();

        if (numeric) {
            if (replaceOnType) {
                // the first key goes into an empty field, as any other key would
                value = decimal ? "0.00" : "";
                replaceOnType = false;
                cursor = value.length();
                // The recursive call sees replaceOnType false, so it takes the ordinary digit path
                // on the cleared value.
                pressKey(key);
            }
            else if ((key < '0') || (key > '9') || (maxLength > 0 && len >= maxLength)) {
                return;
            }
            else {
                char ch = (char) key;

                if (!decimal) {
                    insertChar(ch);
                    cursor++;

                    changed = true;
                }
                else {
                    // left is the index of the point, since a price always ends with the point and
                    // two digits.
                    int left = len - 3;

                    // Cursor in the integer part: a leading 0 is overwritten without moving the
                    // cursor, otherwise the digit is inserted. So with 0.00 and the cursor at 0,
                    // typing 5 gives 5.00.
                    if (cursor <= left) {
                        if (value.charAt(0) == '0') {
                            value = String.valueOf(ch) + value.substring(1);
                        }
                        else {
                            insertChar(ch);
                            cursor++;
                        }
                        changed = true;
                    }
                    else if (cursor == left + 1) {
                        value = value.substring(0, len-3) + ch + value.substring(len - 3);
                        cursor++;
                        changed = true;
                    }
                    else if (cursor == left + 2) {
                        value = value.substring(0, len-3) + value.charAt(len - 2) + '.' + ch + value.charAt(len - 1);
                        cursor++;
                        changed = true;
                    }
                    else if (cursor == left + 3) {
                        value = value.substring(0, len-3) + value.charAt(len - 2) + '.' + value.charAt(len - 1) + ch;
                        cursor++;
                        changed = true;
                    }
                    if (changed) {
                        // Leading zeros are dropped while the value is longer than four
                        // characters, which keeps at least the form 0.00. The cursor moves back
                        // one for each dropped zero.
                        while ((value.length() > 4) && (value.charAt(0) == '0')) {
                            value = value.substring(1);
                            cursor--;
                        }
                    }
                }
            }
        }
        else {
            // A repeat press of the pending key replaces the character just entered instead of
            // adding one, so maxLength is not checked here.
            if (key == lastKey && keyCycle != null) {
                // cycle the current key
                int ordinal = -1;
                char ch;

                for (int i = 0; i < keyCycle.length; i++) {
                    if (lastChar == keyCycle[i]) {
                        ordinal = i;
                        break;
                    }
                }
                // If lastChar is not in the cycle, ordinal stays -1 and the first entry is used.
                // The last entry wraps to the first, so in lowercase three presses of 2 give c and
                // a fourth gives 2.
                if (ordinal == keyCycle.length - 1) {
                    ch = keyCycle[0];
                }
                else {
                    ch = keyCycle[ordinal + 1];
                }

                // The replaced character is the one before the cursor, where the first press
                // inserted it.
                if (cursor == len) { // append
                    if (len == 1) {
                        value = String.valueOf(ch);
                    }
                    else {
                        value = value.substring(0, len-1) + ch;
                    }
                }
                else if (cursor == 0) { // prepend
                    value = String.valueOf(ch) + value.substring(1);
                }
                else { // insert
                    value = value.substring(0, cursor-1) + ch + value.substring(cursor);
                }
                changed = true;
                lastKey = key;
                lastChar = ch;
            }
            else {
                if (maxLength > 0 && len >= maxLength) {
                    return;
                }
                // A different key first commits any pending character, which also ends a one-shot
                // shift before the new table is chosen.
                if (lastKey != -1) {
                    resetKeyState();
                }
                keyCycle = getKeyChars(key);

                // Keys other than 0 to 9 yield null and insert nothing.
                if (keyCycle != null) {
                    char ch = keyCycle[0];

                    insertChar(ch);

                    // Only keys with more than one choice stay open for cycling; a single-choice
                    // key is committed at once.
                    if (keyCycle.length > 1) {
                        lastKey = key;
                        lastChar = ch;
                    }
                    cursor++;
                    changed = true;

                    if (keyCycle.length == 1) {
                        resetKeyState();
                    }
                }
            }
        }

        if (changed) {
            notifyChanged();
        }
    }

    /**
     * Puts ch at the cursor without moving it; callers advance the cursor themselves.
     */
    private void insertChar(char ch) {
        int len = value.length();

        if (len == 0) {
            value = String.valueOf(ch);
        }
        else if (cursor == len) { // append
            value = value + ch;
        }
        else if (cursor == 0) { // prepend
            value = String.valueOf(ch) + value;
        }
        else { // insert
            value = value.substring(0, cursor) + ch + value.substring(cursor);
        }
    }

    /**
     * Validates and stores text from outside the keypad. The cursor is not moved, so a shorter
     * text leaves it past the end until getCursor clamps it.
     */
    public void setText(String text) throws NumberFormatException {
        if (text == null) {
            text = "";
        }
        else if (decimal) {
            int len = text.length();
            char ch;

            for (int i = 0; i < len; i++) {
                ch = text.charAt(i);

                if (!Character.isDigit(ch) && ch != '.') {
                    throw new NumberFormatException("You have not entered a valid price. Please only enter numbers and a decimal point if needed.");
                }
            }

            int decp = text.indexOf('.');

            if (decp > -1) {
                if (text.lastIndexOf('.') != decp || decp < len - 3) {
                    throw new NumberFormatException("You have not entered a valid price. Please only enter numbers and a decimal point if needed.");
                }

                if (decp == len - 1) {
                    text += "00";
                }
                else if (decp == len - 2) {
                    text += '0';
                }
            }
            else {
                text += ".00";
            }
        }
        else if (numeric) {
            int len = text.length();

            for (int i = 0; i < len; i++) {
                if (!Character.isDigit(text.charAt(i))) {
                    throw new NumberFormatException("Please enter numbers only.");
                }
            }
        }
        else if (maxLength > 0 && text.length() > maxLength) {
            throw new NumberFormatException("The value you entered is too long. Please enter no more than " + maxLength + " characters.");
        }
        // Listeners are told only when the value really changes.
        if (!text.equals(value)) {
            value = text;
            notifyChanged();
        }

        if (formatted) {
            // Need to re-layout
            formatter = TextLayout.layout(getDisplayText(), MainCanvas.textClipRight, 0, false);

            // The old height is kept so the page is re-laid out only when the new layout changes
            // this item's height, and the screen is redrawn only if that page is showing.
            int count = height;

            updateHeight();
            if (count != height && page != null) {
                page.layout(false);
                if (page == MainCanvas.currentPage) {
                    MainCanvas.refreshScreen();
                }
            }
        }
    }

    public void backspace() {
        // Committing any pending multi-tap character first means the deletion acts on settled
        // text.
        resetKeyState();
        // A placeholder value starting with * is removed whole rather than one character at a
        // time.
        if (replaceOnType) {
            value = "";
            replaceOnType = false;
            cursor = 0;
        }
        else if (decimal) {
            int len = value.length();

            // At the end, the price shifts right like a till: 5.37 becomes 0.53, and 12.34 becomes
            // 1.23 with the cursor moving back one.
            if (cursor == len) { // delete
                if (len == 4) {
                    value = "0." + value.charAt(0) + value.charAt(2);
                }
                else if (len > 4) {
                    value = value.substring(0, len - 4) + '.' + value.charAt(len - 4) + value.charAt(len - 2);
                    cursor--;
                }
            }
            else if (cursor == len - 1) { // delete
                if (len == 4) {
                    value = "0." + value.charAt(0) + value.charAt(3);
                }
                else if (len > 4) {
                    value = value.substring(0, len - 4) + '.' + value.charAt(len - 4) + value.charAt(len - 1);
                    cursor--;
                }
            }
            else if (cursor > 0 && cursor < len - 1) { // delete
                // With a single integer digit, any cursor position before the decimals clears that
                // digit to 0, so 5.37 becomes 0.37.
                if (len == 4) {
                    value = "0." + value.substring(2, 4);
                }
                else if (len > 4) {
                    // Just after the point, the digit before the point is removed: 12.34 with
                    // cursor 3 becomes 1.34, and the cursor lands at 2.
                    if (cursor == len - 2) {
                        cursor--;
                        value = value.substring(0, cursor-1) + value.substring(cursor);
                    }
                    else {
                        // Elsewhere in the integer part, the digit before the cursor is removed:
                        // 123.45 with cursor 2 becomes 13.45.
                        value = value.substring(0, cursor-1) + value.substring(cursor);
                        cursor--;
                    }
                }
            }
            // Price edits always notify, even when a cursor at 0 changed nothing.
            notifyChanged();
        }
        else { // !decimal
            // Text and plain numbers delete the character before the cursor; at position 0 nothing
            // happens and no one is notified.
            boolean changed = false;
            if (cursor > 0) {
                if (cursor == value.length()) { // delete
                    value = value.substring(0, value.length() - 1);
                    changed = true;
                }
                else if (cursor < value.length()) { // delete
                    if (cursor == 1) {
                        value = value.substring(1);
                    }
                    else {
                        value = value.substring(0, cursor - 1) + value.substring(cursor);
                    }
                    changed = true;
                }
            }
            if (changed) {
                cursor--;
                if (shiftState == 1) {
                    shiftState = 0;
                }
                notifyChanged();
            }
        }
    }

    /**
     * Commits the pending multi-tap character, ends a one-shot shift, and re-masks so the
     * committed character shows as an asterisk.
     */
    public void resetKeyState() {
        lastKey = -1;
        lastChar = 0;
        keyCycle = null;
        if (shiftState == 1) {
            shiftState = 0;
        }
        updateMask();
    }

    /**
     * Steps shiftState from 0 to 1 to 2 and back to 0, committing any pending character first.
     * Numeric editors have no case, so nothing happens there.
     */
    public void cycleShift() {
        if (numeric) {
            return;
        }
        switch (shiftState) {
            case 0:
                resetKeyState();
                shiftState = 1;
                break;

            case 1:
                resetKeyState();
                shiftState = 2;
                break;

            case 2:
            default:
                resetKeyState();
                shiftState = 0;
                break;
        }
    }

    /**
     * While a character is pending in a non-numeric editor, the last character of value stays
     * visible so the user can see the cycle; every other position is an asterisk.
     */
    private void updateMask() {
        if (masked) {
            char[] ch = new char[value.length()];

            for (int i = 0; i < ch.length; i++) {
                ch[i] = '*';
            }

            if (!numeric && lastKey != -1) {
                int len = value.length() - 1;

                ch[len] = value.charAt(len); // char was typed
            }
            maskedText = new String(ch);
        }
    }

    public String getDisplayText() {
        return (masked && maskedText != null) ? maskedText : value;
    }

    /**
     * Clamps the cursor into 0 to value.length() and stores the clamped value, since setText can
     * shorten value without moving it.
     */
    public int getCursor() {
        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor > value.length()) {
            cursor = value.length();
        }
        return cursor;
    }

    public void moveCursor(int dir) {
        // Masked fields and placeholder values keep the cursor where it is.
        if (masked || replaceOnType) {
            // nothing
        }
        else {
            // The clamps apply first. In price mode, a step onto the slot just before the point
            // takes one more step: for 12.34, moving left from 3 lands on 1, and moving right from
            // 1 lands on 3.
            cursor += dir;

            if (cursor < 0) {
                cursor = 0;
            }
            else if (cursor > value.length()) {
                cursor = value.length();
            }
            else if (decimal && cursor == value.length() - 3) {
                // skip over the decimal point
                cursor += dir;
            }
        }
    }

    /**
     * Inserts a character given directly as a code. If the same code is still pending from a
     * multi-tap press, it replaces that character instead, so pressing 2 for a and then typing 2
     * leaves 2. maxLength limits only the insert path, and every call commits key state and
     * notifies.
     */
    public void typeChar(int key) {
        char ch = (char) key;

        int len = value.length();

        if (key != lastKey) {
            if (maxLength <= 0 || len < maxLength) {
                insertChar(ch);
                cursor++;
            }
        }
        else if (cursor == len) {
            if (len == 1) {
                value = String.valueOf(ch);
            }
            else {
                value = value.substring(0, len - 1) + ch;
            }
        }
        else if (cursor == 0) {
            value = String.valueOf(ch) + value.substring(1);
        }
        else {
            value = value.substring(0, cursor - 1) + ch + value.substring(cursor);
        }

        if (shiftState == 1) {
            shiftState = 0;
        }
        resetKeyState();
        notifyChanged();
    }

    /**
     * Moves the cursor past the last character and ends cycling; unlike reset, it leaves
     * shiftState and keyCycle as they are.
     */
    public void moveCursorToEnd() {
        cursor = value.length();
        scrollX = 0;
        lastKey = -1;
        lastChar = 0;
        updateMask();
    }

    public char[] getKeyCycle() {
        return keyCycle;
    }

    /**
     * Returns the cycle table for a keypad code, uppercase when shiftState is 1 or 2. Keys 0 and 1
     * share one table in both cases. Numeric editors and codes outside 0 to 9 get null.
     */
    public char[] getKeyChars(int key) {
        char[] set = null;
        if (!numeric) {
            if (shiftState == 0) { // lowercase
                switch (key) {
                    case '0':
                        set = KEY_0_CHARS;
                        break;
                    case '1':
                        set = KEY_1_CHARS;
                        break;
                    case '2':
                        set = KEY_2_LOWER_CHARS;
                        break;
                    case '3':
                        set = KEY_3_LOWER_CHARS;
                        break;
                    case '4':
                        set = KEY_4_LOWER_CHARS;
                        break;
                    case '5':
                        set = KEY_5_LOWER_CHARS;
                        break;
                    case '6':
                        set = KEY_6_LOWER_CHARS;
                        break;
                    case '7':
                        set = KEY_7_LOWER_CHARS;
                        break;
                    case '8':
                        set = KEY_8_LOWER_CHARS;
                        break;
                    case '9':
                        set = KEY_9_LOWER_CHARS;
                        break;
                }
            }
            else { // uppercase
                switch (key) {
                    case '0':
                        set = KEY_0_CHARS;
                        break;
                    case '1':
                        set = KEY_1_CHARS;
                        break;
                    case '2':
                        set = KEY_2_UPPER_CHARS;
                        break;
                    case '3':
                        set = KEY_3_UPPER_CHARS;
                        break;
                    case '4':
                        set = KEY_4_UPPER_CHARS;
                        break;
                    case '5':
                        set = KEY_5_UPPER_CHARS;
                        break;
                    case '6':
                        set = KEY_6_UPPER_CHARS;
                        break;
                    case '7':
                        set = KEY_7_UPPER_CHARS;
                        break;
                    case '8':
                        set = KEY_8_UPPER_CHARS;
                        break;
                    case '9':
                        set = KEY_9_UPPER_CHARS;
                        break;
                }
            }

        }
        return set;
    }

    /**
     * With unmodified, the same instance is returned. Otherwise a fresh editor is built from the
     * original value or the current one from getValue, with the cursor at the end and no key or
     * shift state carried over.
     */
    public Item copy(boolean orig, boolean unmodified) {
        if (unmodified) {
            return this;
        }

        String text = orig ? originalValue : getValue();

        return new TextEditor(label, TextLayout.textOf(resource), text, maxLength, minLength, flags);
    }

    /**
     * Height is the item padding, plus the resource's height if there is one, plus, for laid-out
     * text, the layout height less one line height.
     */
    private void updateHeight() {
        height = MainCanvas.itemPadding;
        if (resource != null) {
            height += resource.height;
        }
        if (formatted && formatter != null) {
            height += formatter.height - MainCanvas.lineHeight;
        }
    }

    public boolean equals(Object o) {
        boolean isEqual = false;

        if (o == null) {
            isEqual = false;
        }
        else if (this == o) {
            isEqual = true;
        }
        else if (o instanceof TextEditor) {
            TextEditor to = (TextEditor) o;

            // Equality covers label, resource, text and the length and mode settings; cursor,
            // scroll and key state are ignored.
            isEqual = (label == null ? to.label == null : label.equals(to.label))
                    && (resource == null ? to.resource == null : resource.equals(to.resource)) && value.equals(to.value)
                    && maxLength == to.maxLength && minLength == to.minLength
                    && numeric == to.numeric && decimal == to.decimal && masked == to.masked;
        }

        return isEqual;
    }

    public void setListener(ContactSelectScreen listener) {
        this.listener = listener;
    }

    /**
     * The mask is rebuilt before the listener runs, and the listener receives the real value,
     * never the asterisks.
     */
    private void notifyChanged() {
        updateMask();
        if (listener != null) {
            listener.search(value);
        }
    }

    /**
     * Persists the contents of this instance to the stream.
     *
     * @param output  to write to
     * @throws IOException  if an I/O error occurs
     */
    public void writeTo(DataOutputStream output) throws IOException {
        // The type byte leads the record; readFrom below expects its caller to have consumed it.
        output.writeByte(7);
        output.writeUTF((label == null) ? "" : label);
        output.writeUTF(TextLayout.textOf(resource));
        output.writeUTF((value == null) ? "" : value);
        output.writeInt(flags);
        // Lengths are stored as 16-bit values, so only values in the short range read back
        // unchanged.
        output.writeShort(maxLength);
        output.writeShort(minLength);
    }

    /**
     * Returns an instance initialized from the input stream.
     *
     * @param input  to read from
     * @throws IOException  if an I/O error occurs
     */
    public static Item readFrom(DataInputStream input) throws IOException {
        // Fields are read in the order writeTo writes them, starting after the type byte.
        String label = input.readUTF();
        String resource = input.readUTF();
        String value = input.readUTF();
        int flags = input.readInt();
        short maxLength = input.readShort();
        short minLength = input.readShort();

        return new TextEditor(label, resource, value, maxLength, minLength, flags);
    }
}
