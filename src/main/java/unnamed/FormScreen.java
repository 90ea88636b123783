/*
 * Models one page of items. The constructor decodes raw graphic items into images and then lays
 * the page out. Each visible item gets a top offset from the running content height, which starts
 * below the logo on scrollable pages, nested item lists are walked depth first, and focusable
 * items are chained through previous and next links with the first of them focused. After that,
 * setFocus moves focus according to item type, clampScroll keeps the focused item in view, and
 * setItems replaces the contents and lays them out again. duplicate and read build new pages.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class FormScreen implements ItemList
{
	public final String screenId;
    public String title;
    public String subtitle;
	public final boolean showBack;
	public final String footer;
	public final boolean compact;
    public int contentHeight;    // Total pixel height of all elements on the page
	/**
	 * Taken from the matching channel's visible flag, or true when no channel is found. Only
	 * scrollable pages reserve room for the logo.
	 */
	public final boolean scrollable;
    /**
     * Added to an item's top to give its position on screen, as clampScroll uses it.
     */
    public int scrollOffset = 0;
	public Envelope request;
    public ButtonItem commandButton;
    public int tabId = 0;
    private Item[] items;    // Elements on the page using an array

    public Item focusedItem; // May be null

    /**
     * A shared marker value: a page whose commandButton is this one counts as having no command
     * button.
     */
    public static final ButtonItem emptyButton = new ButtonItem("", "---");

    public FormScreen(String screenId, String title, String subtitle, boolean showBack, String footer, Item[] items)
    {
        this(screenId, title, subtitle, showBack, footer, items, false);
    }

	public FormScreen(String screenId, String title, String subtitle, boolean showBack, String footer, Item[] items, boolean compact)
	{
		this.screenId = screenId;
		this.title = title;
		this.subtitle = subtitle;
        this.showBack = showBack;
		this.footer = footer;
		this.compact = compact;

		Channel channel = Channel.find(screenId);
		scrollable = (channel != null) ? channel.visible : true;


		// With no items, layout is not run, so focusedItem stays null.
		if (items == null)
        {
            contentHeight = 0;
            this.items = new Item[0];
        }
        else
        {
            this.items = items;
            for (int i = 0; i < this.items.length; i++)
            {
                // Graphic items arrive as raw data and are replaced by decoded images
                if (this.items[i] != null && this.items[i].type == 16)
                {
                    GraphicItem g = (GraphicItem)this.items[i];
                    Image gImage = null;
                    try
                    {
                        gImage = Image.createImage(g.data, 0, g.data.length);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Data that does not decode shows as a failed image
                        gImage = ImageCache.crossImage;
                    }
                    // The decoded graphic replaces the raw one as a new item in the same slot.
                    this.items[i] = new GraphicItem(gImage, 1, 1);
                }
            }

            // Set contentHeight and focusedItem
            layout(true);
        }
    }

    /**
     * Recalculates the position of each item and the height of the page
     */
    public void layout(boolean init)
    {
        // The logo due next takes precedence over the current one when space is reserved.
        contentHeight = 0;
        if (scrollable)
        {
            if (TortenorMIDlet.nextLogo != null)
            {
                contentHeight += TortenorMIDlet.nextLogo.height;
            }
            else if (TortenorMIDlet.logo != null)
            {
                contentHeight += TortenorMIDlet.logo.height;
            }
        }
        layoutItems(this, init, null);
    }

    /**
     * Returns the last focusable item seen, so the previous/next chain continues across nested
     * lists.
     */
    private Item layoutItems(ItemList itemArray, boolean init, Item previousField)
    {
        int sz = itemArray.size();
        for (int i = 0; i < sz; i++)
        {
            Item t = itemArray.getItem(i);
            if (t != null)
            {
                if (init)
                {
                    // Only the initial layout sets owner links and the focus chain, while later
                    // layouts just move tops.
                    t.page = this;
                    t.container = itemArray;
                }
                // Zero-height items get top -1 and add no height. They are neither focused nor
                // searched for children.
                if (t.height > 0)
                {
                    t.top = contentHeight;
                    contentHeight += t.height;
                    if (init && t.focusable)
                    {
                        if (focusedItem == null)
                        {
                            // The first focusable item receives focus and starts the chain, and
                            // each later one is linked to the one before it.
                            setFocus(t, true, false);
                        }
                        else
                        {
                            t.previous = previousField;
                            if (previousField != null)
                            {
                                previousField.next = t;
                            }
                        }
                        previousField = t;
                    }
                    if (t instanceof ItemList)
                    {
                        // Children are placed after the container's own height. A container at top
                        // 40 with height 20 puts its first child at 60.
                        previousField = layoutItems((ItemList) t, init, previousField);
                    }
                }
                else
                {
                    t.top = -1;
                }
            }
        }
        return previousField;
    }

    /**
     * Brings the focused item back into view when it has scrolled off the screen.
     * If the contents are shorter than the screen, the page is scrolled to the top.
     */
    public void clampScroll()
    {
        // Acts only when the focused item lies wholly above the top, or starts below
        // MainCanvas.contentBottom.
        if (focusedItem != null &&
                (focusedItem.top + focusedItem.height + scrollOffset < 0
                    || focusedItem.top + scrollOffset > MainCanvas.contentBottom))
        {
            if (contentHeight < MainCanvas.contentBottom)
            {
                scrollOffset = 0; // Scroll to top
            }
            else
            {
                // The item is brought to the top, but never past the point where the end of the
                // page reaches the bottom. Example: contentBottom 300, contentHeight 800 and a
                // focused top of 600 give bottom -500 and top -600, so the offset becomes -500.
                int bottom = MainCanvas.contentBottom - contentHeight;
                int top = -focusedItem.top;
                scrollOffset = top > bottom ? top : bottom;
            }
        }
    }

    public int size()
    {
        return (items == null) ? 0 : items.length;
    }

    public Item getItem(int index)
    {
        // Out-of-range indexes give null rather than an exception.
        if (index > -1 && index < items.length)
        {
            return items[index];
        }
        return null;
    }

    public Item getFocusedItem()
    {
        return focusedItem;
    }

    /**
     * Sets the text cursor or the selection focus
     * @param forward true when the focus moves down, so that a choice list starts at its first option
     * @param matchAny also accepts an item that is equal to the given one
     */
    public void setFocus(Item item, boolean forward, boolean matchAny)
    {
        if (item != null)
        {
            // The item has to be found somewhere in this page's tree, and otherwise the focus is
            // left unchanged.
            Item t = findFocusable(this, item, matchAny);

            if (t != null)
            {
                if (focusedItem != null)
                {
                    // When focus leaves an item, a Choice loses focus, a Choice2 resets, and a
                    // TextEditor's cursor moves to the end.
                    switch (focusedItem.type)
                    {
                        case 9:
                            ((Choice)focusedItem).loseFocus();
                            break;
                        case 10:
                            ((Choice2)focusedItem).reset();
                            break;
                        case 7:
                            ((TextEditor)focusedItem).moveCursorToEnd();
                            break;
                    }
                }
                focusedItem = t;
                switch (t.type)
                {
                    case 9:
                        ((Choice)t).gainFocus();
                        break;
                    case 10:
                        Choice2 c = (Choice2)t;
                        // Entering forward starts at the first option, and entering backward
                        // starts at the last.
                        c.focusedIndex = (forward) ? 0 : (c.names.length - 1);
                        break;
                    case 7:
                        ((TextEditor)t).reset();
                        break;
                }
            }
        }
    }

    /**
     * A depth-first search by identity, or by equals when matchAny is set. It does not check that
     * the item it finds is focusable or visible.
     */
    public static Item findFocusable(ItemList itemArray, Item item, boolean matchAny)
    {
        Item t = null;
        if (item != null)
        {
            int sz = itemArray.size();
            for (int i = 0; t == null && i < sz; i++)
            {
                Item u = itemArray.getItem(i);
                if (u != null)
                {
                    if (item == u || (matchAny && item.equals(u)))
                    {
                        t = u;
                    }
                    else if (u instanceof ItemList && t == null)
                    {
                        t = findFocusable((ItemList)u, item, matchAny);
                    }
                }
            }
        }
        return t;
    }

    public boolean hasCommandButton()
    {
        return commandButton != null && commandButton != emptyButton;
    }

    public FormScreen duplicate(boolean reuse)
    {
        int sz = size();
        Item[] contents = new Item[sz];
        for (int j = 0; j < sz; j++)
        {
            Item t = getItem(j);
            if (t != null)
            {
                // copy always receives false as its reuse flag, so ButtonItem, LabelItem and
                // CameraItem build new instances. The page's reuse flag goes in the first
                // argument.
                contents[j] = t.copy(reuse, false);
            }
        }
        FormScreen other = new FormScreen(screenId, title, subtitle, showBack, footer, contents, compact);
        // Without reuse, the new page keeps the scroll position and refocuses the matching item.
        // matchAny is needed because the copies are new objects.
        if (!reuse)
        {
            other.scrollOffset = scrollOffset;
            other.setFocus(focusedItem, true, true);
        }
        return other;
    }

    public void setItems(Item[] items)
    {
        // A null array is ignored. Otherwise focus is cleared so that the layout focuses the first
        // focusable item again.
        if (items != null)
        {
            this.items = items;
            focusedItem = null;
            layout(true);
        }
    }

    /**
     * Reads a page from a stream
     */
    public static FormScreen read(DataInputStream messageStream, boolean showInChat) throws IOException
    {
        // Stream order is title, screen id, subtitle, back flag, a short item count, the items and
        // then the footer.
        String title = messageStream.readUTF();
        if (showInChat)
        {
            // The chat activity flag is raised as soon as the title has been read.
            ChatController.setActivityFlag(2, true);
        }

        String screenId = messageStream.readUTF();
        String subtitle = messageStream.readUTF();
        boolean showBack = messageStream.readBoolean();
        short sz = messageStream.readShort();

        Item[] items = null;

        // The count is a signed short, so 0 or less gives an empty page.
        if (sz > 0)
        {
            items = new Item[sz];
            Item.readArray(items, messageStream, screenId);
        }
        String footer = messageStream.readUTF();

        // An empty footer means the page has none.
        if (footer.length() == 0)
        {
            footer = null;
        }

        return new FormScreen(screenId, title, subtitle, showBack, footer, items);
    }
}
