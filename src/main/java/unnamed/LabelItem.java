/*
 * Provides a text line whose layout depends on its prefix. No prefix gives plain text, the prefix
 * system gives italic grey text, and any other prefix is shown in front of the text as prefix:
 * text. The height is the wrapped text plus one pixel, or zero when nothing was laid out, which
 * keeps the item out of page layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LabelItem extends Item
{
    public final String prefix, text;
    public final TextLayout layout;
    public final String key;
    public final boolean markup;

    public LabelItem(String prefix, String text, String key, boolean markup)
    {
        super(false, false, (byte) 14);
        this.prefix = prefix;
        this.text = text;
        this.markup = markup;
        this.key = key;

        if (prefix == null)
        {
            layout = TextLayout.layout(text, MainCanvas.rightEdge, 0, markup);
        }
        else if (prefix.equals("system"))
        {
            layout = TextLayout.layout(text, MainCanvas.rightEdge, Font.STYLE_ITALIC, markup, Graphics.LEFT, 0x666666);
        }
        else
        {
            // Example: the prefix Status with the text ready wraps as Status: ready.
            layout = TextLayout.layout(prefix + ": " + text, MainCanvas.rightEdge, 0, markup);
        }

        height = (layout != null) ? (layout.height + 1) : 0;
    }

    public Item copy(boolean orphan, boolean reuse)
    {
        if (reuse)
        {
            return this;
        }
        else
        {
            // Rebuilding re-wraps the text at the current right edge.
            return new LabelItem(prefix, text, key, markup);
        }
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
            else if (o instanceof LabelItem)
            {
                LabelItem i = (LabelItem)o;

                // Prefixes match when both are null or when they are equal, and key and markup are
                // not compared.
                match = (prefix == null ? i.prefix == null : prefix.equals(i.prefix)) && text.equals(i.text);
            }
        }
        return match;
    }

    public void write (DataOutputStream messageStream) throws IOException
    {
        // Only the type byte 14 and the text are written, with a null text sent as empty. The
        // prefix, key and markup are not sent.
        messageStream.writeByte(14);
        messageStream.writeUTF((text == null) ? "" : text);
    }

    public static Item read(DataInputStream messageStream) throws IOException
    {
        String prefix = messageStream.readUTF();
        // An empty prefix is stored as null, so it lays out as plain text rather than with a
        // leading colon.
        if (prefix.length() == 0)
        {
            prefix = null;
        }
        String text = messageStream.readUTF();
        String key  = messageStream.readUTF();
        boolean markup = messageStream.readBoolean();

        return new LabelItem(prefix, text, key, markup);
    }
}
