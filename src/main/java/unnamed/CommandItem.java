/*
 * Wraps a ButtonItem as an LCDUI SCREEN command labelled with its text; the int argument sets its
 * priority.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final public class CommandItem extends javax.microedition.lcdui.Command {

    public final ButtonItem action;

    public CommandItem(ButtonItem action, int type) {
        super(TextLayout.textOf(action.label), Command.SCREEN, type);
        this.action = action;
    }
}
