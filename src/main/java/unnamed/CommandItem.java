package unnamed;

import javax.microedition.lcdui.Command;

final public class CommandItem extends javax.microedition.lcdui.Command {

    public final ActionItem action;

    public CommandItem(ActionItem action, int type) {
        super(Strings.textOf(action.label), Command.SCREEN, type);
        this.action = action;
    }
}
