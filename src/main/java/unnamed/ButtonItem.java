/*
 * Represents a button entry on a page. It word-wraps a label, and optionally a second action text,
 * into TextLayouts and derives its pixel height from them. Equality rests on the label text,
 * action name and priority. write and read carry the fields over a data stream in the same order
 * after a type byte of 2, and copy rebuilds the item from its plain text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ButtonItem extends Item
{
    public final TextLayout label;
    public final int style;
    public final TextLayout actionText;
    public final String actionName;

    public final int priority;
    public final boolean centered;
    /**
     * Set only through the full constructor. read fills it from the hint when the priority leaves
     * 6 modulo 8, and write does not send it.
     */
    public final String extraData;

    public ButtonItem(String label, String actionName)
    {
        // Defaults are style 4, no action text, priority 1 and left alignment.
        this(label, 4, null, actionName, 1, false);
    }

    public ButtonItem(String label, int style, String actionText, String actionName, int priority, boolean centered)
    {
        this(label, style, actionText, actionName, priority, centered, null);
    }

    public ButtonItem(String label, int style, String actionText, String actionName, int priority, boolean centered, String extraData)
    {
        // Style 0 is passed to the base class as false, and the same style gets zero height below.
        super(style != 0, false, (byte) 2);

        // Unknown styles fall back to style 4
        if (style != 4
				&& style != 1
				&& style != 8
				&& style != 0)
		{
			this.style = 4;
		}
		else
		{
			this.style = style;
		}

        // Word-wrap the text in this button into lines
        this.label = TextLayout.layout(label, MainCanvas.sideBarX, centered ? 1 : 0, true, this.style);
        // The action text is always wrapped to the full right edge with style 8, whatever the
        // button's own style is.
        this.actionText = TextLayout.layout(actionText, MainCanvas.rightEdge, 0, true, 8);
        this.actionName = actionName;
        this.priority = priority;
        this.centered = centered;
        this.extraData = extraData;

        // A style 0 button takes no space, so page layout gives it top -1 and never focuses it.
        if (this.style == 0)
        {
            height = 0;
        }
        else
        {
            // Two pixels of padding follow the label, and a null label still reserves one line.
            // Example: a 24-pixel label with a 12-pixel action text gives 24 + 2 + 12 = 38.
            height = (this.label != null) ? (this.label.height + 2) : (MainCanvas.lineHeight + 2);
            if (this.actionText != null)
            {
                height += this.actionText.height;
            }
        }
    }

    public Item copy(boolean orphan, boolean reuse)
    {
        if (reuse)
        {
            return this;
        }
        else
        {
            // A new copy re-wraps the text, so it uses the current MainCanvas widths.
            return new ButtonItem(TextLayout.textOf(label), style, TextLayout.textOf(actionText), actionName, priority, centered, extraData);
        }
    }

    public static ButtonItem create(String label, String actionName, int priority)
    {
        // Style 0 makes a zero-height button that only carries an action name and a priority.
        return new ButtonItem(label, 0, null, actionName, priority, false);
    }

    public boolean equals(Object o)
    {
        boolean match = false;
        if (o != null)
        {
            if (this == o)
            {
                match = true;
            }
            else if (o instanceof ButtonItem)
            {
                ButtonItem i = (ButtonItem)o;
                // Style, action text, centering and extra data are not compared.
                match = TextLayout.textOf(label).equals(TextLayout.textOf(i.label))
                        && actionName.equals(i.actionName)
                        && priority == i.priority;
            }
        }
        return match;
    }

    public void write(DataOutputStream messageStream) throws IOException
    {
        // Type byte 2 identifies the item. read expects the stream to be already past it and takes
        // the remaining fields in this same order.
        messageStream.writeByte(2);
        messageStream.writeUTF(TextLayout.textOf(label));
        messageStream.writeInt(style);
        messageStream.writeUTF(TextLayout.textOf(actionText));
        messageStream.writeUTF(actionName);
        messageStream.writeInt(priority);
        messageStream.writeBoolean(centered);
    }

    public static Item read(DataInputStream raw) throws IOException
    {
        String text = raw.readUTF();
        int style = raw.readInt();
        String hint = raw.readUTF();
        String actionName = raw.readUTF();
        int priority = raw.readInt();
        boolean centered = raw.readBoolean();

        // the hint of an SMS link (priority 6) is also the text it sends
        return new ButtonItem(text, style, hint, actionName, priority, centered, priority % 8 == 6 ? hint : null);
    }
}
