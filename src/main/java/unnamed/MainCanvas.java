package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The constructor stores itself in the static instance field; most static methods dereference it,
 * so a canvas must exist before they are called.
 */
public final class MainCanvas extends GameCanvas implements Runnable
{
	/**
	 * The array index is a Font style mask (plain 0, bold 1, italic 2, underlined 4), so
	 * fonts[fontIndex | style] gives a combined style without another Font.getFont call.
	 */
	public static final Font[] fonts;
	private static final Font headerFont;
	private static final Font labelFont;
	/**
	 * Larger of the label font height and the icon height, so a text row always fits an icon; it
	 * is the unit for menu rows, bars and scrolling.
	 */
	public static final int lineHeight;
    /**
     * Icons in icons.png are square cells this wide laid side by side; drawIconAt clips to one
     * cell of this width.
     */
    public static final int iconHeight;
    private static final int textBaseline;
    private static final int underlineY;
    /**
     * Two rows; UP and DOWN scroll by this much when focus cannot move to a visible item.
     */
    private static final int pageScrollStep;

    private static final Image watermarkImage;

    private static final Image topLogoImage;
    private static final Image iconsImage;
    private static final int iconY;
    /**
     * X where row text starts after a leading icon: the icon is drawn at x 3, so this leaves a 3
     * px gap after it.
     */
    private static final int rowStep;
    private static final Image dataImage;
    private static final int dataHeight;
    private static final Image tabsImage;
    /**
     * tabs.png holds seven equal cells, one per tab kind, chosen by registry id in drawPageTabs.
     */
    private static final int tabWidth;
    private static final int tabSpacing;
    private static final int tabHeight;
    private static final int tabMargin;

    public static final int itemPadding;
    private static final int rowInnerHeight;

    private static final int wideCharWidth;
	private static final int bottomBarHeight;
	public static final int topBarHeight;
	private static final int headerHeight;

	/**
	 * Offset that centres the logo vertically in the top bar when it is shorter than the bar,
	 * otherwise 0.
	 */
	private static int logoOffsetY;
	private static int titleX;
	/**
	 * Subtitle x when the tab icon is drawn at titleX: one icon plus a 3 px gap further right.
	 */
	private static final int leftTextX;
    private static final int timeTextWidth;

    public static MainCanvas instance;
	public static Thread thread;

	/**
	 * While set, keyPressed ignores everything except the unlock sequence: key -7, then * within 3
	 * s.
	 */
	private static boolean keysLocked = false;
	/**
	 * End of the 3 s window opened by key -7 in which * unlocks; 0 means no window. The run loop
	 * clears it and the hint once it passes.
	 */
	private static long unlockDeadline = 0L;
	/**
	 * End of the "Keys locked." notice; 0 means none is showing.
	 */
	private static long keyLockNoticeDeadline = 0L;

    public static int screenWidth;
    public static int screenHeight;
    public static int contentRight;
    public static int rightEdge;
    public static int sideBarX;
    private static int rightIconX;
    private static int iconInnerX;
    private static int editableRight;
    public static int textClipRight;
    public static int textRight;
    public static int textLeft;
    private static int centerLabelX;
    private static int screenRight;
    private static int titleRight;
    private static int titleMaxX;
    private static int centerX;
    private static int centerY;
    private static int timeX;
    public static int teamNameWidth;
	private static int subX;
    private static int contentEndY;
    public static int contentBottom;
    private static int bottomBarY;
    private static int dataX;
    private static int dataY;

    private static String leftLabel;
	private static String rightLabel;
	private static String centerLabel;
	private static final int cancelLabelWidth;
	private static TortenorMIDlet midlet;

    /**
     * Scroller for a page subtitle wider than the space in the top bar; while set, new messages
     * are queued instead of shown, and the run loop scrolls it before dequeuing the next message.
     */
    private static QueuedRequest pendingToast;
    /**
     * Message currently in the top bar; the run loop moves its x 2 px at a time toward endX, holds
     * it, then replaces it from the QueuedRequest queue.
     */
    public static QueuedRequest activeMessage;
    /**
     * Time after which the run loop moves the active message or subtitle scroller on; 0 when
     * nothing is showing.
     */
    private static long messageDeadline;

	/**
	 * Registry position the user is jumping to with left/right, or -1 when no jump is pending; it
	 * commits after 1 s without further presses, or on FIRE.
	 */
	private static int pendingPage;
    private static long pageChangeDeadline;
    public static FormScreen currentPage;
    /**
     * Page being slid out during a tab change; null when no slide is running.
     */
    private static FormScreen previousPage;
	/**
	 * X of the incoming page during a slide: starts at plus or minus screenWidth and is moved to 0
	 * by the run loop.
	 */
	private static int slideOffset;

	private static int cancelIconY;
	private static boolean cancelMode;
	/**
	 * Highlighted slot of the cancel animation, cycling from -2 to cancelSlots+1 so the highlight
	 * enters and leaves beyond the visible slots.
	 */
	private static int cancelCursor;
	/**
	 * Number of icon cells that fit to the right of the "Cancel" label.
	 */
	private static int cancelSlots;

    private static int scrollBarHeight;
    private static int scrollBarX;
    /**
     * True when page content is taller than the content area; it shows the scroll bar and narrows
     * item rows to contentRight.
     */
    private static boolean overflowing;

    private static final int editBoxHeight;
    private static boolean editMode;
	/**
	 * Characters the current multi-tap key cycles through, shown in the edit box until the tap is
	 * committed; null when none.
	 */
	private static char[] pendingChars;
	/**
	 * Time when the pending multi-tap character is committed by flushRepeat; -1 when nothing is
	 * pending.
	 */
	private static long repeatDeadline;
	/**
	 * Whether the focused item overlaps the content area at all; only then do select, edit and
	 * digit keys act on it.
	 */
	private static boolean selectable;
	/**
	 * Options-menu commands sorted by commandRank in slots 1..10; addCommand never fills slot 0,
	 * so a slot number equals the digit key that runs it.
	 */
	private static Command[] commands;
	/**
	 * Laid-out hint or question shown over the page; while non-null it takes every key ahead of
	 * normal handling.
	 */
	private static TextLayout hintBox;
	/**
	 * Button that asked the question in hintBox; when set, key -6 answers yes and -7 dismisses,
	 * otherwise any key dismisses.
	 */
	public static ButtonItem hintTarget;
	/**
	 * Number of filled command slots, capped at 10; showScreen resets it, clearCommands does not.
	 */
	private static int commandCount;

	private static final int commandTextX;

    private static boolean optionsOpen;
    private static int menuWidth;
    private static int menuHeight;
    /**
     * Highlighted menu row, 1-based to match the commands slots.
     */
    private static int selectedCommand;
    private static final int numericBoxWidth;
    private static final int editTextX;
    /**
     * Key code of the last multi-tap press, or -1; flushRepeat types it when the timer expires.
     */
    private static int lastKey;

	/**
	 * Java runs static initializers in textual order, so this block loads the images before the
	 * later block reads iconHeight and topLogoImage to size fonts and bars.
	 */
	static
	{
		watermarkImage = TortenorMIDlet.loadImage("/watermark.png");
		iconsImage = TortenorMIDlet.loadImage("/icons.png");
		iconHeight = iconsImage.getHeight();
		rowStep = iconHeight + 6;
		dataImage = TortenorMIDlet.loadImage("/data.png");
		dataHeight = dataImage.getHeight();
		tabsImage = TortenorMIDlet.loadImage("/tabs.png");
		// Example: a 140 px wide strip gives 20 px tabs, 30 px spacing and a 4 px margin.
		tabWidth = tabsImage.getWidth() / 7;
		tabSpacing = tabWidth * 3 / 2;
		tabHeight = tabsImage.getHeight();
		tabMargin = tabWidth / 5;
		topLogoImage = TortenorMIDlet.loadImage("/top-tortenor.png");
		messageDeadline = -1L;
		pendingPage = -1;
		pageChangeDeadline = 0L;
		slideOffset = 0;
		cancelMode = false;
		cancelCursor = -2;
		overflowing = false;
		editMode = false;
		repeatDeadline = -1L;
		// Slot 0 plus ten menu slots.
		commands = new Command[11];
		commandCount = 0;
		optionsOpen = false;
		// Pending characters in the edit box start right after the shift icon, which is drawn at x
		// 4.
		editTextX = iconHeight + 8;
		lastKey = -1;
	}

	/**
	 * The timer thread starts before layout; its loop only waits until something wakes it, and
	 * paint re-runs layoutMetrics whenever the height no longer matches.
	 */
	public MainCanvas()
	{
		// false keeps key events delivered to keyPressed instead of only latching them for
		// getKeyStates.
		super(false);
		midlet = TortenorMIDlet.instance;
		instance = this;
		thread = new Thread(this);
		thread.start();
		// Full-screen mode is set before layoutMetrics so getWidth and getHeight report the whole
		// display.
		setFullScreenMode(true);
		layoutMetrics();
	}

	/**
	 * Derives every coordinate that depends on screen size. Example with a 240 x 320 screen and 12
	 * px icons: contentRight 235, rightEdge 229, sideBarX 214, textRight 219, textLeft 213,
	 * screenRight 237.
	 */
	private static void layoutMetrics()
	{
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
        contentRight = screenWidth - 5;
        rightEdge = contentRight - 6;
        sideBarX = rightEdge - iconHeight - 3;
        screenRight = screenWidth - 3;
        titleRight = screenRight - 18;
        titleMaxX = titleRight - 3 - iconHeight;
        rightIconX = 3 + rightEdge;
        iconInnerX = rightEdge - iconHeight;
        editableRight = rightEdge - 1;
        textClipRight = editableRight - 8;
        textRight = rightEdge - 10;
        textLeft = textRight - 6;
        centerLabelX = screenWidth - 3;
        bottomBarY = screenHeight - bottomBarHeight;
        // Height of the scrollable content area between header and bottom bar; scrollOffset is
        // limited against it.
        contentBottom = bottomBarY - headerHeight;
        cancelIconY = (bottomBarHeight - iconHeight) / 2;
        // Whole icon cells that fit after the "Cancel" label.
        cancelSlots = (screenWidth - cancelLabelWidth) / iconHeight;
        contentEndY = headerHeight + contentBottom;
        scrollBarHeight = bottomBarY - topBarHeight;
        scrollBarX = contentRight + 5 - 1;
        dataX = contentRight - dataHeight - 2;
        dataY = bottomBarY - dataHeight - 2;
        centerX = contentRight / 2;
        centerY = headerHeight + contentBottom / 2;
        timeX = (contentRight - timeTextWidth) / 2;
        // Space for a team name on each side of the centred clock text, less a 3 px gap.
        teamNameWidth = (rightEdge - timeTextWidth) / 2 - 3;
        subX = timeX + timeTextWidth + 3;
    }

	/**
	 * Replaces the current page. It clears commands, hint and menu, turns the page's style-0
	 * buttons and, when logged in, the channel's first items into menu commands, queues images
	 * still to load, prepares a scroller for an over-wide subtitle and picks a slide direction
	 * when the tab changes, then refreshes. Cancel and edit mode are left on every call.
	 */
	public static void showScreen(FormScreen page)
	{
		instance.clearCommands();
		hintBox = null;
		hintTarget = null;
		commandCount = 0;
		setOptionsOpen(false);
		int imagesToLoad = 0;
		boolean needsTimer = false;
		// Running number passed to each CommandItem, shared by both loops so every command gets a
		// distinct one.
		int index = 5;
		for (int i = 0; i < page.size(); i++) {
			Item item = page.getItem(i);
			if (item == null) continue;
			switch (item.type) {
				case 5:
					GraphicItem image = (GraphicItem) item;
					// Items with no image, or still showing ImageCache.crossImage, are queued; the
					// loader is woken once after the loop.
					if (image.getImage() == null || image.getImage() == ImageCache.crossImage) {
						ImageCache.enqueue(image);
						imagesToLoad = 1;
					}
					break;
				case 2:
					ButtonItem command = (ButtonItem) item;
					if (command.style == 0)
						instance.addCommand(new CommandItem(command, index++));
					break;
				default:
					break;
			}
		}

		if (TortenorMIDlet.loggedIn && !page.compact && !(page instanceof Conversation))
		{
			Channel channel = Channel.find(page.screenId);
			if (channel != null)
			{
				ButtonItem[] items = channel.firstItems;
				if (items != null)
				{
					for (int i = 0; i < items.length; ++i)
					{
						// Skips channel entries whose action is the page's own title or footer.
						if (!items[i].actionName.equals(page.title) && !items[i].actionName.equals(page.footer))
						{
							Command command = new CommandItem(items[i], index++);
							instance.addCommand(command);
						}
					}
				}
			}
		}

		cancelMode = false;
		editMode = false;
		if (imagesToLoad != 0)
			ImageCache.wake();

		// Any earlier subtitle scroller is dropped so it never outlives its page.
		pendingToast = null;
		// The subtitle gets a scroller only if wider than its space, which starts after the tab
		// icon when more than one tab exists. Example: borderX 40, borderRightX 237 and a 250 px
		// subtitle give endX -13, so it slides 53 px left after a 1 s pause.
		if (page.subtitle != null)
		{
			boolean hasUnread = ConversationRegistry.size() > 1;
			int borderX = hasUnread ? leftTextX : titleX;
			int borderRightX = hasUnread ? screenRight - iconHeight - 3 : screenRight;

			int subW = headerFont.stringWidth(page.subtitle);
			if (subW > borderRightX - borderX)
			{
				pendingToast = new QueuedRequest(page.subtitle, null, false,
							borderX, borderRightX - subW);
				messageDeadline = System.currentTimeMillis() + 1000L;
				needsTimer = true;
			}
		}

		// A tab change slides: a higher registry position than the previous page enters from the
		// right (slideOffset screenWidth), a lower one from the left; an unregistered previous tab
		// counts as lower.
		if (currentPage != null && page.tabId != currentPage.tabId)
		{
			ConversationRegistry current = ConversationRegistry.register(page.tabId, page);
			previousPage = currentPage;
			ConversationRegistry previous = ConversationRegistry.find(previousPage.tabId);
			int direction = previous == null ? 1 : current.position - previous.position;
			if (direction > 0)
			{
				slideOffset = screenWidth;
				needsTimer = true;
			}
			else if (direction < 0)
			{
				slideOffset = -screenWidth;
				needsTimer = true;
			}
			else
			{
				// Same position means no slide, so the old page is not kept.
				previousPage = null;
			}
		}
		else
		{
			slideOffset = 0;
			previousPage = null;
			ConversationRegistry.register(page.tabId, page);
		}
		currentPage = page;
		// refreshScreen reads currentPage, so it must already be set.
		refreshScreen();
		if (needsTimer)
			wakeRunner();
	}

	/**
	 * Clamps the scroll position, recomputes selectable and repaints. scrollOffset is 0 or
	 * negative (content moved up) and may go no lower than contentBottom - contentHeight; example:
	 * contentHeight 500 and contentBottom 280 give -220. Conversation pages keep their offset
	 * unchanged.
	 */
	public static void refreshScreen()
	{
        overflowing = currentPage.contentHeight > contentBottom;
        if (!(currentPage instanceof Conversation))
            if (!overflowing)
                currentPage.scrollOffset = 0;
            else if (currentPage.scrollOffset < contentBottom - currentPage.contentHeight)
                currentPage.scrollOffset = contentBottom - currentPage.contentHeight;

        updateSelectable();
		instance.repaint();
	}

	/**
	 * Shows text in the top bar now or queues it; ignored before the canvas exists, for null text,
	 * or when the same text is already showing. Start x is 18 and endX puts the text's right end
	 * at the limit, so only over-wide text scrolls. Example: limit 200 and width 260 give endX
	 * -42, while width 150 gives endX 18 and no scrolling. With a request the limit is titleMaxX,
	 * leaving room for the icon that marks it.
	 */
	public static void showMessage(String text, Envelope request, boolean urgent)
	{
		if (instance == null || text == null || (activeMessage != null && text.equals(activeMessage.text)))
			return;

		int rightLimit = request != null ? titleMaxX : titleRight;
		int textWidth = headerFont.stringWidth(text);
		int scrollStart = textWidth > rightLimit ? rightLimit - textWidth + 18 : 18;
		QueuedRequest message = new QueuedRequest(text, request, urgent, 18, scrollStart);
		// A message or subtitle scroller already on screen makes the new message wait in the
		// queue.
		if (activeMessage == null && pendingToast == null)
		{
			activeMessage = message;
			showActiveMessage();
		}
		else
		{
			QueuedRequest.enqueue(message);
		}
	}

	/**
	 * Starts the current message: vibrates for urgent ones, sets how long it stays still before
	 * the run loop moves or replaces it, and wakes that loop. With no message it falls through to
	 * advanceMessage, which only calls back here with a non-null message, so the pair cannot
	 * recurse endlessly.
	 */
	private static void showActiveMessage()
	{
		if (activeMessage != null)
		{
			if (activeMessage.urgent)
				TortenorMIDlet.vibrate();
			if (activeMessage.endX > activeMessage.x)
				messageDeadline = System.currentTimeMillis() + 8000L;
			else
				messageDeadline = System.currentTimeMillis() + 4000L;
			wakeRunner();
			instance.repaint();
		}
		else
		{
			advanceMessage();
		}
	}

	/**
	 * Takes the next queued message; on an empty queue the bar goes back to the page title and the
	 * deadline becomes 0.
	 */
	public static void advanceMessage()
	{
		activeMessage = QueuedRequest.dequeue();
		if (activeMessage != null)
		{
			showActiveMessage();
		}
		else
		{
			messageDeadline = 0L;
			instance.repaint();
		}
	}

	public static void requestRepaint()
	{
		instance.repaint();
	}

	/**
	 * Locking or unlocking clears both lock deadlines and closes the menu; unlocking also removes
	 * any lock hint.
	 */
	public static void setKeysLocked(boolean locked)
	{
		keysLocked = locked;
		unlockDeadline = 0L;
		keyLockNoticeDeadline = 0L;
		setOptionsOpen(false);
		if (!locked)
			showHint(null, null);

		instance.repaint();
	}

	public static boolean areKeysLocked()
	{
		return keysLocked;
	}


	/**
	 * Mode 1 of fitsRange accepts any overlap: the item's bottom at or below the content top and
	 * its top at or above contentBottom.
	 */
	private static void updateSelectable()
	{
		selectable = fitsItemWithin(currentPage.getFocusedItem(), 1);
	}

	/**
	 * Inserts a command into the sorted menu array. The platform back and select commands are left
	 * out, and the same object is never listed twice. It goes before the first command of higher
	 * rank, or into the first empty slot. Example: slots OK (rank 101) and SCREEN (301), new ITEM
	 * with priority 1 (201) lands in slot 2 and SCREEN moves to 3. With all ten slots held by
	 * commands ranked at or before it, the new one is dropped. Commands are never passed to
	 * super.addCommand.
	 */
	public void addCommand(Command command)
	{
		if (command == TortenorMIDlet.backCommand || command == TortenorMIDlet.selectCommand)
			return;

		boolean exists = false;
		if (!exists)
		{
			for (int i = 1; i < commands.length; ++i)
			{
				if (command == commands[i])
				{
					exists = true;
					break;
				}
			}
		}

		if (!exists)
		{
			int insertAt = -1;
			int rank = commandRank(command);
			for (int i = 1; i < commands.length; ++i)
			{
				if (commands[i] == null || rank < commandRank(commands[i]))
				{
					insertAt = i;
					break;
				}
			}

			if (insertAt > -1)
			{
				// With every slot taken, the lowest-ranked command makes way
				for (int i = Math.min(commandCount, commands.length - 2); i >= insertAt; i--)
					commands[i + 1] = commands[i];

				commands[insertAt] = command;
				if (commandCount < commands.length - 1)
					commandCount++;
			}

			// Closing and reopening re-measures the menu for the new entry and moves the highlight
			// back to row 1.
			if (optionsOpen)
			{
				setOptionsOpen(false);
				setOptionsOpen(true);
			}
		}
	}

	/**
	 * Empties every slot and removes each command from the platform too; commandCount is left for
	 * the caller to reset.
	 */
	public void clearCommands()
	{
		for (int i = 0; i < commands.length; ++i)
		{
			if (commands[i] != null)
			{
				super.removeCommand(commands[i]);
				commands[i] = null;
			}
		}
	}

	/**
	 * Sort key: the command's priority plus a base per type, OK 100, ITEM 200, SCREEN 300, BACK
	 * 400, CANCEL 500, STOP 600, HELP 700, EXIT 800 and 900 for any other type; lower sorts first.
	 * Example: ITEM with priority 50 ranks 250 and precedes SCREEN with priority 2 at 302;
	 * priorities of 100 or more cross into the next group.
	 */
	private static int commandRank(Command command)
	{
		int priority = command.getPriority();
		switch (command.getCommandType())
		{
			case Command.SCREEN:
				priority += 300;
				break;
			case Command.BACK:
				priority += 400;
				break;
			case Command.CANCEL:
				priority += 500;
				break;
			case Command.OK:
				priority += 100;
				break;
			case Command.HELP:
				priority += 700;
				break;
			case Command.STOP:
				priority += 600;
				break;
			case Command.EXIT:
				priority += 800;
				break;
			case Command.ITEM:
				priority += 200;
				break;
			default:
				priority += 900;
		}
		return priority;
	}

	/**
	 * Acts only on a real change. Opening sizes the menu: width is the prefix column
	 * (commandTextX) plus the widest label plus 6, capped at the screen width; height is one row
	 * per command plus 3 px padding above and below.
	 */
	private static void setOptionsOpen(boolean open)
	{
		if (optionsOpen != open)
		{
			optionsOpen = open;
			if (open)
			{
                menuWidth = 0;
				selectedCommand = 1;
				for (int i = 0; i < commands.length; i++)
				{
					if (commands[i] != null)
					{
						int w = headerFont.stringWidth(commands[i].getLabel());
						if (w > menuWidth)
							menuWidth = w;
					}
				}

                menuWidth = commandTextX + 6 + menuWidth;
				if (menuWidth > screenWidth)
                    menuWidth = screenWidth;

				menuHeight = commandCount * lineHeight + 6;
			}
			instance.repaint();
		}
	}

	/**
	 * Layers are drawn back to front, so the hint box and options menu cover everything else.
	 * During a slide the old page is drawn at 0, the area from slideOffset rightward is blanked,
	 * the new page drawn there, and a 2 px green edge marks the seam. Example: on a 240 px screen,
	 * offset 120 shows the old page in 0..119 with the edge at 118..119; offset -120 puts the new
	 * page up to 119 and the edge at 120..121.
	 */
	public void paint(Graphics g)
	{
        // Screen height can change after construction; all derived coordinates are recomputed
        // before drawing.
        if (screenHeight != getHeight())
            layoutMetrics();

        moveOrigin(0, 0, g);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (currentPage != null)
		{
            if (previousPage != null && slideOffset != 0)
            {
                int offset = slideOffset;
                drawScreen(g, previousPage, 0);
                moveOrigin(0, 0, g);
                g.setColor(0xFFFFFF);
                g.fillRect(offset, 0, screenWidth, screenHeight);
                drawScreen(g, currentPage, offset);
                if (offset < 0)
                {
                    g.setColor(0x009900);
                    moveOrigin(0, 0, g);
                    g.fillRect(offset + screenWidth, 0, 2, screenHeight);
                }
                else
                {
                    g.setColor(0x009900);
                    moveOrigin(0, 0, g);
                    g.fillRect(offset - 2, 0, 2, screenHeight);
                }
            }
            else
            {
                drawScreen(g, currentPage, 0);
            }
        }

        drawEditBox(g);
        drawBadge(g);
        drawPageTabs(g);
        drawTopBar(g);
        drawBottomBar(g);
        drawScrollBar(g);
        drawHintBox(g);
        drawOptionsMenu(g);
        moveOrigin(0, 0, g);
	}

    /**
     * Draws the top bar: green with the active message, otherwise blue with the page subtitle, the
     * tab icons when more than one tab exists, and the logo. A message with a request gets icon 12
     * at the right and its text is clipped before it.
     */
    private static void drawTopBar(Graphics g)
	{
		moveOrigin(0, 0, g);
        boolean messageActive = activeMessage != null;
        g.setColor(messageActive ? 0x009900 : 0x7FC2);
		g.fillRect(0, 0, screenWidth, topBarHeight);
        g.setColor(messageActive ? 0xFFFFFF : 0xFFFFFF);
		g.drawLine(0, topBarHeight, screenWidth, topBarHeight);
		g.setFont(headerFont);
		if (messageActive)
		{
			g.setColor(0xFFFFFF);
			if (activeMessage.request != null)
			{
				drawIconAt(screenRight, iconY, 12, 24, g);
				int[] clip = saveClip(g);
				// The clip keeps scrolling text between x 18 and the request icon.
				g.clipRect(18, 0, titleMaxX, clip[3]);
				g.drawString(activeMessage.text, activeMessage.x, textBaseline, 20);
				restoreClip(clip, g);
			}
			else
			{
				g.drawString(activeMessage.text, activeMessage.x, textBaseline, 20);
			}
		}
		else
		{
			g.setColor(0xFFFFFF);
			if (currentPage != null)
			{
				boolean hasUnread = ConversationRegistry.size() > 1;
				if (hasUnread)
				{
					drawIconAt(titleX, iconY, 7, 20, g);
					drawIconAt(screenRight, iconY, 5, 24, g);
				}

				// Clipping is needed only for the scroller or when the subtitle shares the bar
				// with the tab icons; a plain subtitle is drawn unclipped.
				if ((hasUnread && currentPage.subtitle != null) || pendingToast != null)
				{
					int borderX = hasUnread ? leftTextX : titleX;
					int borderRightX = hasUnread ? screenRight - iconHeight - 3 : screenWidth;

					int[] clip = saveClip(g);
					if (!hasUnread && topLogoImage != null)
						g.clipRect(borderX, 0, borderRightX - borderX, clip[3]);
					else
						g.clipRect(borderX, 0, borderRightX - borderX, clip[3]);
					if (pendingToast != null)
					{
						// clipRect intersects with the current clip, so the scroller still stays
						// within borderX..borderRightX.
						g.clipRect(0, 0, borderRightX, clip[3]);
						g.drawString(pendingToast.text, pendingToast.x, textBaseline, 20);
					}
					else
					{
						g.clipRect(borderX, 0, borderRightX - borderX, clip[3]);
						g.drawString(currentPage.subtitle, borderX, textBaseline, 20);
					}
					restoreClip(clip, g);
				}
				else if (currentPage.subtitle != null)
				{
					g.drawString(currentPage.subtitle, hasUnread ? leftTextX : titleX, textBaseline, 20);
				}
			}

			// The logo appears only while no message is showing.
			if (topLogoImage != null)
			{
				g.drawImage(topLogoImage, 18, logoOffsetY, 20);
			}
		}
	}

    /**
     * In cancel mode shows "Cancel" and a row of icons whose cell number is the distance from
     * cancelCursor, capped at 3; as the run loop steps the cursor every 50 ms a highlight moves
     * across. Example: cancelCursor 4 gives slots 2..6 the icons 2,1,0,1,2 and the rest 3.
     * Otherwise it shows the labels chosen by updateBottomLabels.
     */
    private static void drawBottomBar(Graphics g)
	{
		moveOrigin(0, bottomBarY, g);
		if (cancelMode)
		{
			g.setColor(0x7FC2);
			g.fillRect(0, 0, screenWidth, bottomBarHeight);
			g.setColor(0xFFFFFF);
			g.drawLine(0, 0, screenWidth, 0);
			g.setColor(0xFFFFFF);
			g.setFont(labelFont);
			g.drawString("Cancel", 3, 1 + textBaseline, 20);
			int x = cancelLabelWidth;
			for (int i = 0; i < cancelSlots; i++)
			{
				int icon = Math.abs(i - cancelCursor);
				if (icon > 3)
					icon = 3;
				drawIconRow(x, cancelIconY, iconsImage, icon, iconHeight, 20, g);
				x += iconHeight;
			}
		}
		else
		{
			g.setColor(0x7FC2);
			g.fillRect(0, 0, screenWidth, bottomBarHeight);
			g.setColor(0xFFFFFF);
			g.drawLine(0, 0, screenWidth, 0);
			updateBottomLabels();
			// Text is positioned once through the translation, so the three drawString calls use y
			// 0.
			g.translate(0, 1 + textBaseline);
			g.setColor(0xFFFFFF);
			g.setFont(labelFont);
			// Key -6 has no action while the menu is open, so its label is hidden.
			if (!optionsOpen && leftLabel != null)
				g.drawString(leftLabel, 3, 0, 20);

			// rightLabel is centred on the screen and centerLabel right-aligned at the right edge;
			// anchors 17 and 24 are TOP|HCENTER and TOP|RIGHT.
			if (rightLabel != null)
				g.drawString(rightLabel, screenWidth / 2, 0, 17);

			if (centerLabel != null)
				g.drawString(centerLabel, centerLabelX, 0, 24);
		}
	}

	/**
	 * The menu sits in the bottom-right corner, its lower edge 1 px over the bottom bar's top
	 * line. Each row shows a prefix (the long label, or the slot number for slots 1..9, matching
	 * the digit keys) and then the label at commandTextX, highlighted on selectedCommand.
	 */
	private static void drawOptionsMenu(Graphics g)
	{
		if (commandCount > 0 && optionsOpen)
		{
			moveOrigin(screenWidth - menuWidth, screenHeight - menuHeight - bottomBarHeight + 1,
						g);

			g.setColor(0xDFF0FF);
			g.fillRect(0, 0, menuWidth, menuHeight);
			g.translate(3, 3);
			g.setFont(headerFont);
			for (int i = 1; i <= commandCount; i++)
			{
				Command command = commands[i];
				if (i == selectedCommand)
				{
					g.setColor(0x7FC2);
					g.fillRect(-3, 0, menuWidth, lineHeight);
					g.setColor(0xFFFFFF);
				}
				else
				{
					g.setColor(0);
				}

				if (command.getLongLabel() != null)
					g.drawString(command.getLongLabel(), 0, textBaseline, 20);
				else if (i < 10)
					g.drawString(Integer.toString(i), 0, textBaseline, 20);

                g.drawString(commands[i].getLabel(), commandTextX, textBaseline, 20);
                g.translate(0, lineHeight);
            }
		}
	}

	/**
	 * Draws one page with its left edge at xOffset: the watermark centred in the content area
	 * (anchor 3 is HCENTER|VCENTER), the app logo first on scrollable pages, then every item with
	 * a positive height.
	 */
	private static void drawScreen(Graphics g, FormScreen page, int xOffset)
	{
		moveOrigin(xOffset, 0, g);
		g.drawImage(watermarkImage, centerX, centerY, 3);
		if (page != null && g.getClipHeight() > 0)
		{
			g.translate(0, headerHeight + page.scrollOffset);
			// A logo of type 5 gets a band in the current place's accent colour behind it.
			if (page.scrollable && TortenorMIDlet.logo != null)
			{
				if (TortenorMIDlet.logo.type == 5)
				{
					g.setColor((int) TortenorMIDlet.currentPlace.accentColor);
					g.fillRect(0, 0, screenWidth, TortenorMIDlet.logo.height);
				}
				drawItem(TortenorMIDlet.logo, page, g, xOffset);
			}

			for (int i = 0; i < page.size(); i++)
			{
				Item item = page.getItem(i);
				if (item != null && item.height > 0)
					drawItem(item, page, g, xOffset);
			}
		}
	}

	/**
	 * In edit mode draws a small box just above the focused editor or choice, moved below the item
	 * when above would cover the header; it shows "123" for numeric input or the shift icon plus
	 * the pending multi-tap characters. Example: item top 10, scroll 0, header 20 and box 15 give
	 * y 15, which is under 20, so the box goes below the item.
	 */
	private static void drawEditBox(Graphics g)
	{
		if (editMode)
		{
			Item item = currentPage.getFocusedItem();
			if (item != null && (item.type == 9 || item.type == 7))
			{
                int y = item.top - editBoxHeight + currentPage.scrollOffset + headerHeight;
                if (y < headerHeight)
                    y = item.top + item.height + currentPage.scrollOffset + headerHeight;

				moveOrigin(0, y, g);
				int width = 0;
				if (item.type == 9)
				{
                    width = numericBoxWidth;
				}
				else
				{
					TextEditor editor = (TextEditor) item;
					if (editor.numeric)
						width = numericBoxWidth;
					else
					    width = pendingChars == null ? editTextX : editTextX + 4 +
                                labelFont.charsWidth(pendingChars, 0, pendingChars.length);
                }

				drawFramedBox(0, 0, width, editBoxHeight, 0x009900, 0x33CC00, 0x3300, g);
				g.setFont(labelFont);
				g.setColor(0xFFFFFF);
				g.translate(0, 1);
				switch (item.type)
				{
					case 9:
						g.drawString("123", 4, 0, 20);
						break;

					case 7:
						TextEditor editor = (TextEditor) item;
						if (editor.numeric)
						{
							g.drawString("123", 4, 0, 20);
						}
						else
						{
							// Shift state 1 uses icon 38, state 2 icon 39, any other 37.
							int shiftIcon;
							if (editor.shiftState == 1)
								shiftIcon = 38;
							else
							if (editor.shiftState == 2)
								shiftIcon = 39;
							else
								shiftIcon = 37;

							drawIconAt(4, iconY, shiftIcon, 20, g);
							if (pendingChars != null)
								g.drawChars(pendingChars, 0, pendingChars.length, editTextX, textBaseline,
                                        20);
                        }
						break;
				}
			}
		}
	}

	/**
	 * Activity flags above 0 select cell flags-1 of the data strip, drawn in the bottom-right
	 * corner just above the bottom bar.
	 */
	private static void drawBadge(Graphics g)
	{
		int activity = ChatController.getActivityFlags();
		if (activity > 0)
		{
			moveOrigin(0, 0, g);
			drawIconRow(dataX, dataY, dataImage, activity - 1, dataHeight, 20, g);
		}
	}

	/**
	 * The hint is vertically centred, textRight wide with 3 px padding, with light top and left
	 * edges and dark bottom and right edges.
	 */
	private static void drawHintBox(Graphics g)
	{
		if (hintBox != null)
		{
			int height = hintBox.height + 6;
			moveOrigin(5, (screenHeight - height) / 2, g);
			g.setColor(0x7FC2);
			g.fillRect(0, 0, textRight, height);
			g.setColor(0x3362);
			g.drawLine(textRight, 0, textRight, height);
			g.drawLine(0, height, textRight, height);
			g.setColor(0x55A0FF);
			g.drawLine(0, 0, 0, height);
			g.drawLine(0, 0, textRight, 0);
			drawText(hintBox, 3, 3, g);
		}
	}

	/**
	 * Thumb length is the visible share of the content, its position the share scrolled. Example:
	 * bar 300, contentBottom 280, contentHeight 560 give a 150 px thumb; scrollOffset -140 puts it
	 * at 75 and -280 at 150, touching the bottom. overflowing guarantees contentHeight exceeds
	 * contentBottom, so the divisor is positive.
	 */
	private static void drawScrollBar(Graphics g)
	{
		if (overflowing)
		{
			moveOrigin(contentRight, topBarHeight, g);
            drawFramedBox(0, 0, 5, scrollBarHeight, 0xDFF0FF, 0x6796C5, 0xD5E1EE, g);
            int barHeight = scrollBarHeight * contentBottom / currentPage.contentHeight;
            drawFramedBox(0, (scrollBarHeight - barHeight) * -currentPage.scrollOffset / (currentPage.contentHeight - contentBottom),
                        5, barHeight, 0x7FC2, 0x55A0FF, 0x3362, g);
		}
	}

	/**
	 * Draws one item at its scrolled position, clipped to its own row: a blue fill when focused
	 * (except images), a 1 px inset and two separator lines for focusable items, and the
	 * type-specific body. ItemList children are drawn afterwards with the clip restored, since
	 * each child has its own top and is not confined to the parent's height.
	 */
	public static void drawItem(Item item, FormScreen screen, Graphics g, int xOffset)
	{
		if (item == null || item.height <= 0)
			return;

		// item.top is relative to the content start, so header height and the scroll offset turn
		// it into a screen y.
		int y = headerHeight + item.top + screen.scrollOffset;
		moveOrigin(xOffset, y, g);

		int[] clip = saveClip(g);
		// With the scroll bar showing, rows stop at contentRight so they do not cover it.
		int width = overflowing ? contentRight : screenWidth;
		g.clipRect(0, 0, width, item.height);
		if (item.height > 0 && g.getClipHeight() > 0)
		{
			boolean selected = screen != null && item == screen.getFocusedItem();
			if (selected && item.type != 5)
			{
                g.setColor(0x7FC2);
                g.fillRect(0, 0, width, item.height);
            }

            if (item.focusable)
            {
                g.translate(0, 1);
            }

            switch (item.type)
			{
				case 2:
					drawButtonItem((ButtonItem) item, selected, g);
					break;

				case 3:
					drawText(((Label2)item).text, 3, 0, g);
					break;

				case 4:
					if (((SeparatorItem)item).selected)
					{
						g.setColor(0x95A6B7);
						g.drawLine(0, 4, screenWidth, 4);
					}
					break;

				case 5:
					drawImageItem((GraphicItem)item, selected, g);
					break;

				case 7:
					drawEditableItem((TextEditor)item, selected, g);
					break;

				case 8:
					drawCheckBox((Label) item, selected, g);
					break;

				case 9:
					drawChoice((Choice)item, selected, g);
					break;

				case 10:
					drawListItem((Choice2)item, selected, g);
					break;

				case 11:
					drawChannel((Channel) item, selected, g);
					break;

				case 13:
					drawContact((Contact2) item, selected, g);
					break;

				case 14:
					drawText(((LabelItem) item).layout, 3, 0, g);
					break;

				case 19:
					drawContactSelector((ContactSelector) item, selected, g);
					break;

				case 20:
					drawMatch((Match) item, selected, g);
					break;

				case 21:
					drawResult((Result) item, g);
					break;

				case 23:
					drawCameraItem((CameraItem) item, selected, g);
					break;

				case 24:
					drawCyclicGroup((CyclicGroup) item, selected, g);
					break;

				default:
					break;
			}

			// The origin is reset because the type-specific drawing may have translated it.
			if (item.focusable)
			{
				moveOrigin(0, y, g);
				drawHLine(0, 0xDFF0FF, g);
				drawHLine(item.height - 1, 0xC0DFF0, g);
			}
		}

		if (item instanceof ItemList)
		{
			restoreClip(clip, g);
			ItemList list = (ItemList) item;
			int size = list.size();
			for (int i = 0; i < size; i++)
			{
				Item child = list.getItem(i);
				if (child != null && child.height > 0)
					drawItem(child, screen, g, xOffset);
			}
		}

		restoreClip(clip, g);
	}

	/**
	 * Icons 33..36: +2 when flag 1 is set, +1 when focused.
	 */
	private static void drawCheckBox(Label checkBox, boolean selected, Graphics g)
	{
		int icon = 33;
		if (checkBox.hasFlag(1))
			icon += 2;

		if (selected) {
			icon++;
		}
		drawIconAt(3, iconY, icon, 20, g);
		drawTextLines(checkBox.resource, rowStep, 0, 0, selected, g);
	}

	/**
	 * Status 0x14, 0x1E and 0x28 pick icons 17, 15 and 19, anything else 13; focus adds 1.
	 * Secondary text starts below the primary text, or one row down when there is none.
	 */
	private static void drawContact(Contact2 entry, boolean selected, Graphics g)
	{
		int icon;
		switch (entry.status)
		{
			case 0x14:
				icon = 17;
				break;

			case 0x1E:
				icon = 15;
				break;

			case 0x28:
				icon = 19;
				break;

			default:
				icon = 13;
		}

		if (selected)
			icon++;

		drawIconAt(3, iconY, icon, 20, g);
		drawTextLines(entry.primaryText, rowStep, 0, 0, selected, g);
		if (entry.secondaryText != null)
		{
			int y = entry.primaryText != null ? entry.primaryText.height : lineHeight;
			drawTextLines(entry.secondaryText, 3, y, 0, selected, g);
		}
	}

	/**
	 * Title above, then a bordered box indented 3 px holding the body; the box grows by the body's
	 * lines beyond the first.
	 */
	private static void drawContactSelector(ContactSelector selector, boolean selected, Graphics g)
	{
		if (isRowVisible(textBaseline, selector.title.height, g)) {
			drawTextLines(selector.title, 3, 0, 0, selected, g);
		}
		g.translate(3, selector.title.height + 1);

		int height = rowInnerHeight;
		if (selector.body != null)
			height += selector.body.height - lineHeight;

		if (isRowVisible(0, height, g))
		{
			drawFilledRect(0, 0, height, g);
			drawText(selector.body, 4, 1, g);
		}
	}

	/**
	 * Shows the choice text in a bordered box below its title. While editing, the part picked by
	 * the selected index is underlined: index 0 covers characters 0..1, index 1 characters 3..4,
	 * index 2 characters 6..9. Example: index 1 starts the line at the width of the first three
	 * characters minus 1 and spans the next two.
	 */
	private static void drawChoice(Choice spinner, boolean selected, Graphics g)
	{
		if (isRowVisible(textBaseline, spinner.title.height, g)) {
			drawTextLines(spinner.title, 3, 0, 0, selected, g);
		}
		g.translate(3, spinner.title.height + 1);
		if (isRowVisible(3, rowInnerHeight, g))
		{
			drawFilledRect(0, 0, rowInnerHeight, g);
			g.translate(4, 1);

			String displayText = spinner.getText();
			g.drawString(displayText, 0, textBaseline, 20);
			if (selected && editMode)
			{
				int selectedIndex = spinner.getSelectedIndex();
				int underlineStart = -1;
				int underlineLength = 0;
				switch (selectedIndex)
				{
					case 0:
						underlineStart = 0;
						underlineLength = 2;
						break;
					case 1:
						underlineStart = 3;
						underlineLength = 2;
						break;
					case 2:
						underlineStart = 6;
						underlineLength = 4;
						break;
				}
				if (underlineStart != -1)
				{
					int startX = selectedIndex == 0 ? -1 : headerFont.substringWidth(displayText, 0, underlineStart) - 1;
					int underlineWidth = headerFont.substringWidth(displayText, underlineStart, underlineLength);
					g.drawLine(startX, underlineY, startX + underlineWidth, underlineY);
				}
			}
		}
	}

	/**
	 * Icon 29 while hasNext is true, else 31; focus adds 1.
	 */
	private static void drawCyclicGroup(CyclicGroup group, boolean selected, Graphics g)
	{
		int image = group.hasNext() ? 29 : 31;
		if (selected)
			image++;

		drawIconAt(3, iconY, image, 20, g);
		drawTextLines(group.label, rowStep, 0, 0, selected, g);
	}

	/**
	 * Places the image by margin: 1 centres it, 8 right-aligns it, anything else left-aligns, with
	 * textAnchor giving the matching anchor. The focus frame needs a left edge, so the anchor
	 * shift is undone and the width capped to the row. Without an image a grey outline imageWidth
	 * wide marks the space.
	 */
	private static void drawImageItem(GraphicItem item, boolean selected, Graphics g)
	{
		Image image = item.getImage();
		int left = pickAlignX(item.margin, 0, overflowing ? contentRight : screenWidth);
		if (image != null)
		{
			g.drawImage(image, left, item.padding, textAnchor(item.margin));
			if (selected)
			{
				int width = image.getWidth();
				if (overflowing)
				{
					if (width > contentRight)
						width = contentRight;
				}
				else
				{
					if (width > screenWidth)
						width = screenWidth;
				}

				switch (item.margin)
				{
					case 1:
						left -= width / 2;
						break;
					case 8:
						left -= width;
						break;
					default:
						break;
				}
				if (left < 0)
					left = 0;
				g.setColor(0xFF6600);
				g.drawRect(left, item.padding, width - 1, image.getHeight() - 1);
				g.setColor(0x7FC2);
				g.drawRect(left + 1, item.padding + 1, width - 3, image.getHeight() - 3);
			}
		}
		else
		{
			g.setColor(0x95A6B7);
			switch (item.margin)
			{
				case 1:
					left -= item.imageWidth / 2;
					break;
				case 8:
					left -= item.imageWidth;
					break;
				default:
					break;
			}
			g.drawRect(left, 1, item.imageWidth, item.height);
		}
	}

	/**
	 * Draws a match row: home name at the left, away name from subX, and a centred label (start
	 * time, "P-P", "A-A" or the score). A running match also gets a clock block at timeX with an
	 * orange bar that shrinks as the last change ages, and a progress bar under the row with a
	 * tick at the centre; run updates both lengths.
	 */
	private static void drawMatch(Match item, boolean selected, Graphics g)
	{
		g.setColor(selected ? 0x7FC2 : 0x99CCFF);
		g.fillRect(0, 0, screenWidth, item.rowHeight);
		g.setColor(0);

		drawTextLines(item.homeName, 3, 0, 0, selected, g);
		drawTextLines(item.awayName, subX, 0, 0, selected, g);
		if (item.isRunning())
		{
			g.setColor(0x3399FF);
			g.fillRect(timeX, item.inset, timeTextWidth, lineHeight);
			if (item.changed)
			{
				g.setColor(0xFF6600);
				g.fillRect(timeX, item.inset + lineHeight - item.changeBarHeight, timeTextWidth,
							item.changeBarHeight);
			}

			g.setColor(0x99CCFF);
			g.fillRect(0, item.rowHeight, screenWidth, 2);
			g.setColor(0xFF6600);
			g.fillRect(0, item.rowHeight, item.progressWidth, 2);
			g.setColor(0xFFFFFF);
			g.drawLine(centerX, item.rowHeight, centerX, item.rowHeight + 2);
		}

		String label = null;
		switch (item.getStatus())
		{
			case 1:
				label = item.startTime;
				break;

			case 13:
				label = "P-P";
				break;

			case 14:
				label = "A-A";
				break;

			default:
				label = item.score;
				break;
		}

		g.drawString(label, centerX, item.inset + textBaseline, 17);
	}

	/**
	 * Only scored results draw anything. kind picks the icon; nameFirst puts it at the left with
	 * text after rowStep, otherwise right-aligned at rightIconX with text from x 3. For kind 2 the
	 * secondary line gets a second icon of its own.
	 */
	private static void drawResult(Result item, Graphics g)
	{
		if (item.scored)
		{
			int icon = -1;
			switch (item.kind)
			{
				case 1:
					icon = 21;
					break;

				case 2:
					icon = item.nameFirst ? 24 : 26;
					break;

				case 3:
					icon = 22;
					break;

				case 4:
					icon = 23;
					break;

				case 5:
					icon = 28;
					break;
			}

			if (item.nameFirst)
			{
				if (icon > -1)
					drawIconAt(3, iconY, icon, 20, g);
				drawText(item.primary, rowStep, 0, g);
				if (item.secondary != null)
				{
					g.translate(0, item.primary.height);
					if (item.kind == 2)
						drawIconAt(3, iconY, 25, 20, g);
					drawText(item.secondary, rowStep, 0, g);
				}
			}
			else
			{
				if (icon > -1)
					drawIconAt(rightIconX, iconY, icon, 24, g);
				drawText(item.primary, 3, 0, g);
				if (item.secondary != null)
				{
					g.translate(0, item.primary.height);
					if (item.kind == 2)
						drawIconAt(rightIconX, iconY, 27, 24, g);
					drawText(item.secondary, 3, 0, g);
				}
			}
		}
	}

	/**
	 * Style 0 buttons draw nothing here, as showScreen lists them as menu commands. Style 8 puts
	 * the icon at the right and text from x 3; other styles put it at the left. actionText goes
	 * under the label, or one row plus 1 px down without one.
	 */
	private static void drawButtonItem(ButtonItem command, boolean selected, Graphics g)
	{
		if (command.style != 0) {
			if (command.style == 8) {
				drawIconAt(rightIconX, iconY, selected ? 7 : 6, 24, g);
			} else {
				drawIconAt(3, iconY, selected ? 5 : 4, 20, g);
			}

			int labelX = command.style == 8 ? 3 : rowStep;
			drawTextLines(command.label, labelX, 0, 0, selected, g);
			int actionY = command.label != null ? command.label.height : lineHeight + 1;
			if (command.actionText != null && isRowVisible(actionY, command.actionText.height, g)) {
				drawTextLines(command.actionText, 3, actionY, 0, selected, g);
			}
		}
	}

	/**
	 * Optional header text, then one row per option with icon 8, plus 2 for the chosen option and
	 * 1 when the list is focused; the focused option is drawn underlined (style 4). g moves down
	 * row by row so each option draws at y 0.
	 */
	private static void drawListItem(Choice2 list, boolean selected, Graphics g)
	{
		int offset = 0;
		if (list.resource != null) {
			if (isRowVisible(0, list.resource.height, g)) {
				drawTextLines(list.resource, 3, 0, 0, selected, g);
			}
			offset = list.resource.height;
		}

		TextLayout[] values = list.values;
		g.translate(0, offset);
		for (int i = 0; i < list.optionCount; i++) {
			int height = values[i].height;
			if (isRowVisible(0, height, g)) {
				int frame = 8;
				if (i == list.selected) {
					frame += 2;
				}

				if (selected)
					frame++;

				drawIconAt(3, iconY, frame, 20, g);
				drawTextLines(values[i], rowStep, 0, i == list.focusedIndex ? 4 : 0, selected, g);
			}

			offset += height;
			g.translate(0, height);
		}
	}

	private static void drawChannel(Channel channel, boolean selected, Graphics g)
	{
		drawIconAt(3, iconY, selected ? 5 : 4, 20, g);
		drawTextLines(channel.text, rowStep, 0, 0, selected, g);
	}

	/**
	 * A formatted editor shows its formatter text in a box that grows with its lines; otherwise a
	 * one-line field clipped to editableRight. While editing, the field scrolls horizontally in 30
	 * px steps so the cursor underline, one character wide or the width of 'w' at the end, stays
	 * between x 0 and textClipRight.
	 */
	private static void drawEditableItem(TextEditor editor, boolean focused, Graphics g)
	{
		if (isRowVisible(textBaseline, editor.resource.height, g)) {
			drawTextLines(editor.resource, 3, 0, 0, focused, g);
		}
		g.translate(3, editor.resource.height + 1);

		if (editor.formatted)
		{
			int height = rowInnerHeight;
			if (editor.formatter != null)
				height += editor.formatter.height - lineHeight;

			if (isRowVisible(0, height, g))
			{
				drawFilledRect(0, 0, height, g);
				drawText(editor.formatter, 4, 1, g);
			}
		}
		else if (isRowVisible(0, rowInnerHeight, g))
		{
			int[] clip = saveClip(g);
			drawFilledRect(0, 0, rowInnerHeight, g);
			g.clipRect(0, 0, editableRight, rowInnerHeight);
			g.translate(4, 1);

			String text = editor.getDisplayText();
			if (focused && editMode)
			{
				int cursor = editor.getCursor();
				int textX = editor.scrollX;
				int charWidth;
				if (cursor < text.length())
				{
					textX += cursor == 0 ? -1 : headerFont.substringWidth(text, 0, cursor) - 1;
					charWidth = headerFont.charWidth(text.charAt(cursor));
				}
				else
				{
					textX += headerFont.stringWidth(text);
					charWidth = wideCharWidth;
				}

				// Example: textClipRight 200 and a cursor at 215 with width 6 take one step,
				// giving scrollX -30 and a cursor at 185.
				while (textX + charWidth > textClipRight)
				{
					editor.scrollX -= 30;
					textX -= 30;
				}

				// Scrolling back stops at 0: from scrollX -20 with the cursor at -5 a step gives
				// 10, trimmed to 0 with the cursor at 15.
				while (textX < -1 && editor.scrollX < 0)
				{
					editor.scrollX += 30;
					textX += 30;
					if (editor.scrollX > 0)
					{
						textX -= editor.scrollX;
						editor.scrollX = 0;
					}
				}

				g.drawString(text, editor.scrollX, textBaseline, 20);
				g.drawLine(textX, underlineY, textX + charWidth, underlineY);
			}
			else
			{
				g.drawString(text, 0, textBaseline, 20);
			}

			restoreClip(clip, g);
		}
	}

	/**
	 * Text first, then the preview centred beneath it.
	 */
	private static void drawCameraItem(CameraItem item, boolean selected, Graphics g)
	{
		drawTextLines(item.resource, 3, 0, 0, selected, g);
		if (item.previewImage != null)
			g.drawImage(item.previewImage, centerX, item.resource.height, 17);
	}

	private static void drawText(TextLayout layout, int x, int y, Graphics g)
	{
		drawTextAt(layout, x, y, 0, g);
	}

	private static void drawTextAt(TextLayout layout, int x, int y, int fontStyle, Graphics g)
	{
		drawTextLines(layout, x, y, fontStyle, false, g);
	}

	/**
	 * Draws laid-out text with x, y as its top-left. A style above 7 is reduced modulo 8 to keep
	 * the fonts index in range. Fonts and colours are switched only when a glyph differs from the
	 * previous one, and glyphs whose row lies outside the clip are skipped. Focused text starts in
	 * white.
	 */
	private static void drawTextLines(TextLayout layout, int x, int y, int fontStyle, boolean selected, Graphics g)
	{
		if (layout == null)
			return;

		if (fontStyle > 7)
			fontStyle %= 8;

		y += textBaseline;
		Glyph[] glyphs = layout.lines;
		if (glyphs.length > 0)
		{
			int currentFont = glyphs[0].fontIndex;
			int currentColor = glyphs[0].color;
			g.setFont(fonts[currentFont | fontStyle]);
			g.setColor(selected ? 0xFFFFFF : currentColor);
			g.getTranslateY();
			for (Glyph glyph : glyphs)
			{
				if (glyph == null)
					continue;

				if (isRowVisible(y + glyph.top, lineHeight, g))
				{
					if (glyph.fontIndex != currentFont)
					{
						// a font index of -1 marks an inline icon whose index is held in the color
						if (glyph.fontIndex == -1)
							drawIconAt(x + glyph.left, y + glyph.top - textBaseline, glyph.color, 20, g);
						else
							g.setFont(fonts[(currentFont = glyph.fontIndex) | fontStyle]);
					}

					if (glyph.text != null)
					{
						if (glyph.color != currentColor)
							g.setColor(currentColor = glyph.color);
						g.drawString(glyph.text, x + glyph.left, y + glyph.top, 20);
					}
				}
			}
		}
	}

	public static void onIdle()
	{
	}

	/**
	 * Starts or moves a pending tab jump, wrapping around the ends. Example: three tabs, position
	 * 2 and direction +1 give 0. Each call pushes the commit 1 s further out.
	 */
	public static void shiftPage(int direction)
	{
		if (ConversationRegistry.size() > 1)
		{
			if (pendingPage == -1)
				pendingPage = ConversationRegistry.current().position + direction;
			else
				pendingPage += direction;

			if (pendingPage < 0)
				pendingPage = ConversationRegistry.size() - 1;
			else
			if (pendingPage >= ConversationRegistry.size())
				pendingPage = 0;

			pageChangeDeadline = System.currentTimeMillis() + 1000L;
			instance.repaint();
			wakeRunner();
		}
	}

	/**
	 * Jumps to the pending tab unless it is already current: a stale tab is reloaded through its
	 * screen id and title, an up-to-date one is shown as is. The pending state is cleared either
	 * way.
	 */
	private static void commitPageChange()
	{
		if (pendingPage != ConversationRegistry.current().position)
		{
			ConversationRegistry target = ConversationRegistry.get(pendingPage);
			if (target != null && target.getScreen() != null)
			{
				FormScreen screen = target.getScreen();
				if (target.stale)
					midlet.loadRequest(new Envelope(screen.screenId, screen.title, null, false));
				else
					TortenorMIDlet.showPage(screen);
			}
		}

		pendingPage = -1;
		pageChangeDeadline = 0L;
	}

	/**
	 * While a jump is pending or a slide runs, shows the tab strip centred on the selected tab
	 * with a bubble holding its title below. Example: centerX 117, spacing 30, 20 px tabs and
	 * index 2 put the origin at 47, so tab 2 spans 107..127 around 117.
	 */
	private static void drawPageTabs(Graphics g)
	{
		if (pendingPage != -1 || slideOffset != 0)
		{
			int index = pendingPage != -1 ? pendingPage : ConversationRegistry.current().position;
			moveOrigin(centerX - tabSpacing * index - tabWidth / 2, centerY, g);

			int count = ConversationRegistry.size();
			for (int i = 0; i < count; i++)
			{
				int iconIndex;
				// Registry ids -6..-1 each have their own cell; any other id uses cell 3.
				switch (ConversationRegistry.get(i).id)
				{
					case -6:
						iconIndex = 0;
						break;
					case -5:
						iconIndex = 4;
						break;
					case -4:
						iconIndex = 1;
						break;
					case -2:
						iconIndex = 5;
						break;
					case -3:
						iconIndex = 6;
						break;
					case -1:
						iconIndex = 2;
						break;
					default:
						iconIndex = 3;
				}

				drawIconRow(i * tabSpacing, 0, tabsImage, iconIndex, tabWidth, 20, g);
			}

			ConversationRegistry entry = ConversationRegistry.get(index);
			TextLayout label = entry == null ? null : entry.titleLayout();
			if (label != null)
			{
				int height = label.height + 6;
				moveOrigin(8, centerY + tabHeight * 3 / 2, g);
				g.setColor(0x009900);
				g.fillRect(0, 0, textRight, height);
				g.setColor(0xFFFFFF);
				g.drawRect(0, 0, textRight, height);
				drawText(label, 3, 3, g);

				int halfTabHeight = tabHeight / 2;
				g.setColor(0x009900);
				g.translate(textRight / 2, -halfTabHeight);
				g.fillRect(-2, -2, 4, halfTabHeight + 3);
				g.setColor(0xFFFFFF);
				g.drawLine(-3, 0, -3, halfTabHeight);
				g.drawLine(2, 0, 2, halfTabHeight);
			}
		}
	}

	/**
	 * Draws one square cell of the icons strip.
	 */
	private static void drawIconAt(int x, int y, int index, int anchor, Graphics g)
	{
		drawIconRow(x, y, iconsImage, index, iconHeight, anchor, g);
	}

	/**
	 * Full-width 1 px line at row y of the current origin.
	 */
	private static void drawHLine(int y, int color, Graphics g)
	{
		if (isRowVisible(0, 1, g))
		{
			g.setColor(color);
			g.drawLine(0, y, screenWidth, y);
		}
	}

	/**
	 * White field with a black border, editableRight wide, used for input boxes.
	 */
	private static void drawFilledRect(int x, int y, int height, Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, editableRight, height);
		g.setColor(0);
		g.drawRect(x, y, editableRight, height);
	}

	/**
	 * Bevelled box: fill, then dark right and bottom lines, then light left and top lines, drawn
	 * last so they win at the shared corners. Lines sit at x+width and y+height, so the outline is
	 * one pixel larger than the fill.
	 */
	private static void drawFramedBox(int x, int y, int width, int height, int fillColor, int lightColor, int darkColor, Graphics g)
	{
		int x2 = x + width;
		int y2 = y + height;

		g.setColor(fillColor);
		g.fillRect(x, y, width, height);

		g.setColor(darkColor);
		g.drawLine(x2, y, x2, y2);
		g.drawLine(x, y2, x2, y2);

		g.setColor(lightColor);
		g.drawLine(x, y, x, y2);
		g.drawLine(x, y, x2, y);
	}

	/**
	 * Draws one cell of a strip whose cells are clipWidth wide: the clip is set to the cell and
	 * the whole strip is shifted left by index cells. Example: index 3 with 12 px cells draws the
	 * strip at drawX-36. Anchor 24 right-aligns at x, 3 centres horizontally, anything else
	 * left-aligns; y is always the top.
	 */
	private static void drawIconRow(int x, int y, Image image, int index, int clipWidth, int anchor, Graphics g)
	{
		int[] clip = saveClip(g);
		int drawX;
		if (anchor == 24)
			drawX = x - clipWidth;
		else if (anchor == 3)
			drawX = x - clipWidth / 2;
		else
			drawX = x;

		g.clipRect(drawX, y, clipWidth, image.getHeight());
		g.drawImage(image, drawX - index * clipWidth, y, 20);
		restoreClip(clip, g);
	}

	/**
	 * Chooses the three labels by the same priority keyPressed uses: leftLabel names what key -6
	 * does, centerLabel what key -7 does, rightLabel the select action.
	 */
	private static void updateBottomLabels()
	{
		leftLabel = null;
		centerLabel = null;
		rightLabel = null;
		if (!cancelMode)
		{
			if (keysLocked)
			{
				centerLabel = "Unlock";
			}
			else if (hintBox != null)
			{
				if (hintTarget != null)
				{
					leftLabel = "Yes";
					centerLabel = "No";
				}
				else
				{
					rightLabel = "OK";
				}
			}
			else if (pendingPage != -1)
			{
				rightLabel = "Jump";
			}
			else if (currentPage != null)
			{
				if (editMode)
				{
					leftLabel = "Delete";
					Item item = currentPage.getFocusedItem();
					if (item.type == 9 && !((Choice) item).hasResult)
						rightLabel = "Reset";
					else
						rightLabel = "Done";
				}
				else
				{
					// Back when the page has a command button, otherwise Home unless the current
					// tab's id is -6.
					if (currentPage.hasCommandButton())
						leftLabel = "Back";
					else if (ConversationRegistry.current().id != -6)
						leftLabel = "Home";

					if (optionsOpen)
					{
						rightLabel = "Select";
					}
					else if (selectable)
					{
						rightLabel = "Select";
						Item item = currentPage.getFocusedItem();
						if (item != null)
						{
							switch (item.type)
							{
								case 7:
								case 9:
									rightLabel = "Edit";
									break;

								case 13:
									Contact2 contact = (Contact2) item;
									if (contact.status == 40 || contact.unreadCount() == 0)
										rightLabel = "Chat";
									break;

								// Types 20 and 24 are both read as CyclicGroup.
								case 20:
								case 24:
									rightLabel = ((CyclicGroup) item).hasNext() ? "Expand" : "Shrink";
									break;

								case 23:
									if (((CameraItem) item).snapshot != null)
										rightLabel = "Remove";
									break;
                            }
						}
					}
                }

                // Options and Close also apply in edit mode, since key -7 opens the menu whenever
                // commands exist.
                if (commandCount > 0)
                    centerLabel = optionsOpen ? "Close" : "Options";
            }
        }
	}

	/**
	 * Stores the clip in absolute coordinates so it can be restored after the origin has moved.
	 */
	private static int[] saveClip(Graphics g)
	{
		return new int[]{g.getClipX() + g.getTranslateX(), g.getClipY() + g.getTranslateY(),
					g.getClipWidth(), g.getClipHeight()};
	}

	private static void restoreClip(int[] clip, Graphics g)
	{
		g.setClip(clip[0] - g.getTranslateX(), clip[1] - g.getTranslateY(), clip[2], clip[3]);
	}

	/**
	 * Sets the absolute translation instead of adding to it.
	 */
	private static void moveOrigin(int x, int y, Graphics g)
	{
		g.translate(x - g.getTranslateX(), y - g.getTranslateY());
	}

	/**
	 * Turning cancel mode on closes the menu and restarts the cursor; the run loop then animates
	 * it every 50 ms and keyPressed reacts only to -6.
	 */
	public static void setCancelMode(boolean on)
	{
		cancelMode = on;
		if (on)
		{
			optionsOpen = false;
			cancelCursor = -2;
			wakeRunner();
		}
		else
		{
			instance.repaint();
		}
	}

	public static boolean isCancelMode()
	{
		return cancelMode;
	}

	/**
	 * A non-null hint is laid out textLeft wide in white and closes the menu; a sender turns it
	 * into a yes/no question. null removes it.
	 */
	public static void showHint(String hint, ButtonItem sender)
	{
		if (hint != null)
		{
			hintBox = TextLayout.layout(hint, textLeft, 0, false, 4, 0xFFFFFF);
			hintTarget = sender;
			setOptionsOpen(false);
		}
		else
		{
			hintBox = null;
			hintTarget = null;
		}

		instance.repaint();
	}

	/**
	 * Wakes run from its wait so a newly set deadline or animation is acted on at once, not after
	 * the old timeout of up to 30 s.
	 */
	public static void wakeRunner() {
		synchronized (instance) {
			instance.notifyAll();
		}
	}

	/**
	 * The outer loop ends when thread is replaced or the app stops; an interrupt drops back into
	 * it. Each inner pass advances every active timer, takes the shortest wait any of them needs
	 * (30 s when idle), repaints if something changed, and waits on this monitor.
	 */
	public void run()
	{
		while (Thread.currentThread().equals(thread) && TortenorMIDlet.running)
		{
			try
			{
				synchronized (this) {
				while (TortenorMIDlet.running)
				{
                    boolean stateChanged = false;
                    boolean running = false;
					boolean repaintNeeded = false;
					int timeout = 30000;
					long now = System.currentTimeMillis();
					// Cancel animation steps every 50 ms, wrapping from cancelSlots+1 back to -2.
					if (cancelMode)
					{
						cancelCursor++;
						if (cancelCursor == cancelSlots + 2)
							cancelCursor = -2;
						running = true;
						timeout = 50;
					}

					// A pending multi-tap is committed after its deadline; until then the loop
					// checks at least every 300 ms.
					if (repeatDeadline != -1L)
					{
						if (now > repeatDeadline)
						{
							flushRepeat();
							stateChanged = true;
						}
						else if (timeout > 300)
							timeout = 300;
					}

					if (activeMessage != null)
					{
						if (now > messageDeadline)
						{
							// Scrolls 2 px per 50 ms tick; on reaching endX it holds for 4 s,
							// after which the next message is taken.
							if (activeMessage.x > activeMessage.endX)
							{
								activeMessage.x -= 2;
								if (activeMessage.x <= activeMessage.endX)
								{
									messageDeadline = now + 4000L;
									if (timeout > 500)
										timeout = 500;
								}
								else
								{
									timeout = 50;
								}
							}
							else
							{
								advanceMessage();
								timeout = 50;	// the next message's deadline is set now
							}

							repaintNeeded = true;
						}
						else if (timeout > 500)
						{
							timeout = 500;
						}
					}
					else if (pendingToast != null)
					{
						// Same scrolling as for messages but with a 1 s hold; afterwards the
						// scroller is dropped and queued messages start.
						if (now > messageDeadline)
						{
							if (pendingToast.x > pendingToast.endX)
							{
								pendingToast.x -= 2;
								if (pendingToast.x <= pendingToast.endX)
								{
									messageDeadline = now + 1000L;
									if (timeout > 500)
										timeout = 500;
								}
								else
								{
									timeout = 50;
								}
							}
							else
							{
								pendingToast = null;
								advanceMessage();
								timeout = 50;	// the next message's deadline is set now
							}

							repaintNeeded = true;
						}
						else if (timeout > 500)
							timeout = 500;
					}

					// Commits the tab jump once 1 s has passed without another press.
					if (pendingPage != -1)
					{
						if (now > pageChangeDeadline)
						{
							commitPageChange();
							stateChanged = true;
						}
						else if (timeout > 500)
							timeout = 500;
					}

					// Slides move a tenth of the screen width per 50 ms and snap to 0 when under 5
					// px would remain. Example: 240 px gives 24 px steps; from 240 it reaches 24
					// after nine steps and then snaps to 0.
					if (slideOffset != 0)
					{
						int speed = screenWidth / 10;
						if (Math.abs(slideOffset) - speed < 5)
						{
							slideOffset = 0;
							previousPage = null;
						}
						else
						{
							if (slideOffset < 0)
								slideOffset += speed;
							else
								slideOffset -= speed;
							timeout = 50;
						}

						stateChanged = true;
					}

					// On the sportwatch screen whose title starts with "@join_l_", updates running
					// matches; while any runs, the loop wakes at least every 10 s.
					if (currentPage != null && currentPage.screenId.equals("sportwatch")
						&& currentPage.title.startsWith("@join_l_"))
					{
                        int size = currentPage.size();
						int activeItems = 0;
						for (int i = 0; i < size; i++)
						{
							Item item = currentPage.getItem(i);
							if (item != null && item.type == 20)
							{
								Match match = (Match) item;
								if (match.isRunning())
								{
									if (match.changed)
									{
										// The change bar shrinks linearly over 300000 ms and is
										// then cleared. Example: lineHeight 16 and 150 s elapsed
										// give 16 - 8 = 8.
										long elapsed = now - match.lastChangeMillis;
										if (elapsed > 300000L)
										{
											match.changed = false;
											match.lastChangeMillis = 0L;
											match.changeBarHeight = 0;
										}
										else
										{
											match.changeBarHeight = lineHeight
														- (int) (lineHeight * elapsed / 300000L);
										}
									}

									activeItems = 1;
									// Status 2 fills toward centerX over 45 minutes, 3 holds at
									// centerX, 4 fills from centerX toward contentRight over the
									// next 45, others are full. Example: status 4 after 20 minutes
									// gives contentRight*65/90, 169 for contentRight 235.
									switch (match.getStatus())
									{
										case 2:
										{
											int minutes = (int) (now - match.phaseStartMillis) / 60000;
											if (minutes >= 45)
												match.progressWidth = centerX;
											else
												match.progressWidth = centerX * minutes / 45;
											break;
										}
										case 3:
											match.progressWidth = centerX;
											break;
										case 4:
										{
											int minutes = (int) (now - match.phaseStartMillis) / 60000;
											minutes += 45;
											if (minutes <= 45)
												match.progressWidth = centerX;
											else if (minutes >= 90)
												match.progressWidth = contentRight;
											else
												match.progressWidth = contentRight * minutes / 90;
											break;
										}
										default:
											match.progressWidth = contentRight;
									}
								}
							}

							if (activeItems != 0 && timeout > 10000)
								timeout = 10000;

							stateChanged = true;
						}
					}

					// Lock hints disappear after their 3 s.
					if (unlockDeadline > 0L)
					{
						if (unlockDeadline < now)
						{
							unlockDeadline = 0L;
							showHint(null, null);
						}
						else if (timeout > 500)
							timeout = 500;
					}

					if (keyLockNoticeDeadline > 0L)
					{
						if (keyLockNoticeDeadline < now)
						{
							keyLockNoticeDeadline = 0L;
							showHint(null, null);
						}
						else if (timeout > 500)
							timeout = 500;
					}

					if (stateChanged || repaintNeeded || running)
						repaint();

					// wait releases the monitor, so wakeRunner on another thread can enter it and
					// cut the wait short.
					this.wait(timeout);
				}
				}
			}
			catch (InterruptedException ex)
			{
			}
			finally {
				Thread.yield();
			}
		}
	}

	/**
	 * Visibility test used when moving focus, by type: editors, check boxes and choices must be
	 * fully inside (mode 3), unless an editor's formatted text is taller than a normal field,
	 * which only needs to overlap (mode 1); lists test their chosen option; other types need one
	 * row showing at each end (mode 2).
	 */
	private static boolean fitsItem(Item item)
	{
		if (item == null)
			return false;
		boolean fits;
		switch (item.type)
		{
			case 7:
				TextEditor editor = (TextEditor) item;
				int mode = 3;
				if (editor.formatted && editor.formatter != null
							&& editor.formatter.height > lineHeight + itemPadding)
				{
					mode = 1;
				}
				fits = fitsItemWithin(item, mode);
				break;

			case 8:
			case 9:
				fits = fitsItemWithin(item, 3);
				break;

			case 10:
				Choice2 list = (Choice2) item;
				fits = fitsListRow(list, list.selected, false);
				break;

			default:
				fits = fitsItemWithin(item, 2);
				break;
		}
		return fits;
	}

	private static boolean fitsItemWithin(Item item, int mode) {
		if (item == null) {
			return false;
		}
		return fitsRange(item.top, item.height, mode, false);
	}

	/**
	 * Checks a vertical range against the content area 0..contentBottom; top is content-relative
	 * and gets scrollOffset added unless absolute. Mode 2 wants one row below the top edge and one
	 * above the bottom edge, mode 3 the whole range, others any overlap. Example: top -30, height
	 * 40 and 16 px rows fail mode 2, since only 10 px show.
	 */
	private static boolean fitsRange(int top, int height, int mode, boolean absolute)
	{
		if (!absolute) {
			top += currentPage.scrollOffset;
		}

		int upper;
		int lower;
		switch (mode)
		{
			case 2:
				upper = top + height - lineHeight;
				lower = top + lineHeight;
				break;

			case 3:
				upper = top;
				lower = top + height;
				break;

			default:
				upper = top + height;
				lower = top;
				break;
		}

		return upper >= 0 && lower <= contentBottom;
	}

	/**
	 * True when the row overlaps the clip vertically, in the current translation.
	 */
	private static boolean isRowVisible(int rowY, int rowHeight, Graphics g)
	{
		return rowY + rowHeight >= g.getClipY() && rowY < g.getClipY() + g.getClipHeight();
	}

	/**
	 * Finds the option's y from the list top, header and preceding option heights, then checks
	 * that one row of it, or the whole option when fullHeight, lies inside the content area.
	 */
	private static boolean fitsListRow(Choice2 list, int index, boolean fullHeight)
	{
		if (index >= 0 && index <= list.optionCount)
		{
			int y = list.top;
			if (list.resource != null)
				y += list.resource.height;

			for (int i = 0; i < index; i++)
				y += list.values[i].height;

			return y + (fullHeight ? list.values[index].height : lineHeight) <= contentBottom
						- currentPage.scrollOffset && y >= -currentPage.scrollOffset;
		}
		else {
			return false;
		}
	}

	/**
	 * Align 1 centres between left and right, 8 picks right, anything else left.
	 */
	private static int pickAlignX(int align, int left, int right)
	{
		if (align == 1)
			return left + (right - left) / 2;
		if (align == 8)
			return right;
		else
			return left;
	}

	/**
	 * Maps alignment bits to TOP|RIGHT (24), TOP|HCENTER (17) or TOP|LEFT (20).
	 */
	private static int textAnchor(int alignMask)
	{
		if ((alignMask & 8) == 8)
			return 24;
		if ((alignMask & 1) == 1)
			return 17;
		return 20;
	}

	/**
	 * Handles a key by the first mode that applies; each earlier mode consumes the key. Cases that
	 * need it repaint once at the end.
	 */
	public void keyPressed(int keyCode)
	{
		if (cancelMode)
		{
			if (keyCode == -6)
				midlet.commandAction(TortenorMIDlet.cancelCommand, this);
			return;
		}

		// Key -7 opens a 3 s window and shows the unlock hint; * inside that window unlocks; any
		// other key shows "Keys locked." for 3 s.
		if (keysLocked)
		{
			if (keyCode == -7)
			{
				unlockDeadline = System.currentTimeMillis() + 3000L;
				showHint("Press * to unlock.", null);
				wakeRunner();
			}
			else if (keyCode == KEY_STAR && unlockDeadline > 0L) {
				setKeysLocked(false);
			}
			else
			{
				keyLockNoticeDeadline = System.currentTimeMillis() + 3000L;
				showHint("Keys locked.", null);
				wakeRunner();
			}
			return;
		}

		boolean repaintNeeded = false;
		boolean handled = false;
		int action = 0;
		try
		{
			// getGameAction throws IllegalArgumentException for a code that is not a valid key;
			// action then stays 0.
			action = getGameAction(keyCode);
		}
		catch (Exception e) {
		}

		// Keys -6 and -7 may also map to FIRE; clearing the action lets them work as soft keys
		// below.
		if (action == FIRE && (keyCode == -6 || keyCode == -7))
			action = 0;

		// A question answers yes on -6 and closes on -7; a plain hint closes on any key.
		if (hintBox != null)
		{
			if (hintTarget != null)
			{
				switch (keyCode)
				{
					case -6:
						midlet.commandAction(TortenorMIDlet.yesCommand, this);
						break;

					case -7:
						showHint(null, null);
						repaintNeeded = true;
						break;
				}
			}
			else
			{
				showHint(null, null);
				repaintNeeded = true;
			}
		}
		else if (pendingPage != -1)
		{
			if (action > 0 && keyCode < KEY_NUM0 || keyCode > KEY_NUM9)
			{
				switch (action)
				{
					case LEFT:
						if (!isUpOrDownPressed())
							shiftPage(-1);
						break;

					case RIGHT:
						if (!isUpOrDownPressed())
							shiftPage(1);
						break;

					case FIRE:
						commitPageChange();
						repaintNeeded = true;
						break;
				}
			}
		}
		else if (optionsOpen)
		{
			if (action > 0 && keyCode < KEY_POUND || keyCode > KEY_NUM9)
			{
				switch (action)
				{
					case UP:
						if (commandCount > 0)
						{
							// UP and DOWN wrap between the first and last menu rows.
							if (selectedCommand > 1)
								selectedCommand--;
							else
								selectedCommand = commandCount;
							repaintNeeded = true;
						}
						handled = true;
						break;

					case DOWN:
						if (commandCount > 0)
						{
							if (selectedCommand < commandCount)
								selectedCommand++;
							else
								selectedCommand = 1;
							repaintNeeded = true;
						}
						handled = true;
						break;

					case FIRE:
						onSelect();
						break;
				}
			}

			if (!handled)
			{
				// Keys not used as directions: -7 closes, 10 selects, 0 runs the exit command, *
				// locks the keys, and digits 1..9 run the command in the matching slot.
				switch (keyCode)
				{
					case -7:
						setOptionsOpen(false);
						break;

					case 10:
						onSelect();
						break;

					case KEY_NUM0:
						midlet.commandAction(TortenorMIDlet.exitCommand, this);
						break;

					case KEY_STAR:
						setKeysLocked(true);
						break;

					default:
						int index = keyCode - KEY_NUM0;
						if (index > 0 && index < commands.length)
						{
							midlet.commandAction(commands[index], this);
						}
						break;
				}
			}
		}
		else
		{
			// Digits are never read as directions here, so UP, DOWN, LEFT, RIGHT and FIRE come
			// only from other keys.
			boolean huntingSelectable = false;
			Item item = currentPage.getFocusedItem();
			if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || action <= 0)
			{
			}
			else
			{
				switch (action)
				{
					case UP:
						{
							boolean canFocus = true;
							// Focus may move only while the current item's top is on screen;
							// otherwise the page scrolls first.
							if (item == null || item.top + currentPage.scrollOffset < 0)
								canFocus = false;
							if (moveFocus(false, true, canFocus))
								repaintNeeded = true;
							else if (currentPage.contentHeight > contentBottom)
							{
								if (item != null && item.type == 10)
								{
									Choice2 list = (Choice2) item;
									int focusedIndex = list.focusedIndex;
									// Inside a list, focus may leave it only from its first option
									// (or none), or when the focused option is fully visible.
									canFocus = (canFocus && focusedIndex <= 0)
												|| fitsListRow(list, focusedIndex, true);
								}
								int prev = currentPage.scrollOffset;
								// Scrolls up by pageScrollStep, stopping at 0. Example: -50 with a
								// 32 px step becomes -18, while -20 goes straight to 0.
								currentPage.scrollOffset = currentPage.scrollOffset < -pageScrollStep
											? currentPage.scrollOffset + pageScrollStep : 0;
								// After a scroll, focus moves only to an item that fits without
								// another page step.
								if (canFocus && currentPage.scrollOffset != prev)
									moveFocus(false, false, canFocus);
								repaintNeeded = true;
							}
							setEditMode(false);
							updateSelectable();
							handled = true;
							break;
						}
					case DOWN:
						{
							boolean canFocus = true;
							// Mirror of UP using the item's bottom against contentBottom;
							// scrolling stops at contentBottom - contentHeight.
							if (item == null
									|| item.top + item.height + currentPage.scrollOffset > contentBottom)
								canFocus = false;
							if (moveFocus(true, true, canFocus))
							{
								repaintNeeded = true;
							}
							else if (currentPage.contentHeight > contentBottom)
							{
								if (item != null && item.type == 10)
								{
									Choice2 list = (Choice2) item;
									int focusedIndex = list.focusedIndex;
									canFocus = (canFocus && (focusedIndex == -1 || focusedIndex == list.optionCount - 1))
												|| fitsListRow(list, focusedIndex, true);
								}
								int prev = currentPage.scrollOffset;
								// Example: contentBottom 280 and contentHeight 600 give a floor of
								// -320, so -300 with a 32 px step stops at -320.
								int bottom = contentBottom - currentPage.contentHeight;
								currentPage.scrollOffset = currentPage.scrollOffset - pageScrollStep > bottom
											? currentPage.scrollOffset - pageScrollStep : bottom;
								if (currentPage.scrollOffset != prev)
									moveFocus(true, false, canFocus);
								repaintNeeded = true;
							}
							setEditMode(false);
							updateSelectable();
							handled = true;
							break;
						}
					case LEFT:
						if (!isUpOrDownPressed())
							handleDirectional(-1);
						handled = true;
						break;

					case RIGHT:
						if (!isUpOrDownPressed())
							handleDirectional(1);
						handled = true;
						break;

					case FIRE:
						onSelect();
						handled = true;
						break;
				}
			}
			if (!handled)
			{
				switch (keyCode)
				{
					// Key -50, like #, cycles the editor's shift state; -8 deletes.
					case -50:
						clearChar();
						break;

					case -8:
						deleteChar();
						break;

					case -7:
						if (commandCount > 0)
							setOptionsOpen(true);
						break;

					// In edit mode -6 deletes; otherwise it goes back, or home when the current
					// tab's id is not -6, matching leftLabel.
					case -6:
						if (editMode)
						{
							deleteChar();
						}
						else
						{
							if (currentPage.hasCommandButton())
								midlet.commandAction(TortenorMIDlet.backCommand, this);
							else if (ConversationRegistry.current().id != -6)
								midlet.commandAction(TortenorMIDlet.homeCommand, this);
						}
						break;

					case 0x0A:
						onSelect();
						break;

					case KEY_POUND:
						clearChar();
						break;

					// * on a match follows its last child when that child is a button.
					case KEY_STAR:
						if (item != null && item.type == 20)
						{
							Match match = (Match) item;
							Item child = match.getAnyItem(match.itemCount() - 1);
							if (child != null && child.type == 2)
								midlet.performLink(currentPage, (ButtonItem) child);
						}
						break;

					default:
						handleDigitKey(keyCode);
						break;
				}
			}
		}

		if (repaintNeeded)
			repaint();
	}

	/**
	 * Only deletion keys while editing and the four directions repeat; every other key acts once.
	 */
	public void keyRepeated(int keyCode)
	{
		boolean canRepeat = editMode && (keyCode == -6 || keyCode == -8);
		if (!canRepeat)
		{
			try
			{
				int action = getGameAction(keyCode);
				switch (action)
				{
					case UP:
					case LEFT:
					case RIGHT:
					case DOWN:
						canRepeat = true;
				}
			}
			catch (Exception e) {
			}
		}

		if (canRepeat)
			keyPressed(keyCode);
	}

	/**
	 * Releasing any key forgets the multi-tap key, so an expiring timer then resets the editor's
	 * key state instead of typing.
	 */
	public void keyReleased(int keyCode)
	{
		lastKey = -1;
	}

	private boolean isUpOrDownPressed()
	{
		// the first read clears key presses latched since the last call
		getKeyStates();
		int states = getKeyStates();
		boolean up = (states & UP_PRESSED) == UP_PRESSED;
		boolean down = (states & DOWN_PRESSED) == DOWN_PRESSED;

		return up || down;
	}

	/**
	 * Moves focus down or up. In a list with a focused option it first tries the neighbouring
	 * option; if that neighbour exists, focus stays in the list even when the option does not fit.
	 * Otherwise it moves to the next or previous item only if hasCheckedFit allows it and the item
	 * fits: during a page step, items shorter than the content area minus two steps must fit
	 * entirely, others pass fitsItem. Returns whether focus changed.
	 */
	private static boolean moveFocus(boolean forward, boolean pageStep, boolean hasCheckedFit)
	{
		boolean moved = false;
		Item item = currentPage.getFocusedItem();
		if (item != null)
		{
			boolean needsTarget = hasCheckedFit;
			if (item.type == 10)
			{
				Choice2 list = (Choice2) item;
				int focusedIndex = list.focusedIndex;
				if (focusedIndex != -1)
				{
					int next = forward ? focusedIndex + 1 : focusedIndex - 1;
					if (next < list.optionCount && next > -1)
					{
						needsTarget = false;
						if (fitsListRow(list, next, pageStep))
						{
							list.focusedIndex = next;
							moved = true;
						}
					}
				}
			}

			if (needsTarget)
			{
				Item nextItem = forward ? item.next : item.previous;
				if (nextItem != null)
				{
					boolean fits;
					if (pageStep && nextItem.height < contentBottom - 2 * pageScrollStep)
						fits = fitsItemWithin(nextItem, 3);
					else
						fits = fitsItem(nextItem);
					if (fits)
					{
						currentPage.setFocus(nextItem, forward, false);
						moved = true;
					}
				}
			}
		}
		return moved;
	}

	private void onSelect()
	{
		Item item = currentPage.getFocusedItem();
		if (optionsOpen)
		{
			midlet.commandAction(commands[selectedCommand], this);
		}
		else if (selectable)
		{
			if (TortenorMIDlet.selectCommand != null)
			{
				if (currentPage instanceof Conversation
							&& item.type == 2
							&& ((ButtonItem) item).actionName.equals("@write"))
				{
					ChatController.showComposeBox();
				}
				else
				{
					midlet.commandAction(TortenorMIDlet.selectCommand, this);
				}
			}
		}
		else if (currentPage instanceof Conversation && !((Conversation) currentPage).empty)
		{
			ChatController.showComposeBox();
		}
		else if (!selectable && item != null)
		{
			resetScroll();
		}
	}

	public static boolean hasSelection()
	{
		return selectable;
	}

	/**
	 * Scrolls so the focused item is fully visible with its top at the content top if possible.
	 * Example: contentBottom 280, contentHeight 600: item top 100 gives -100, item top 400 gives
	 * -400, limited to -320. Pages shorter than the area go back to 0.
	 */
	public static void resetScroll()
	{
		boolean changed = false;
		Item item = currentPage.getFocusedItem();
		if (item != null)
		{
			if (currentPage.contentHeight < contentBottom)
			{
				if (currentPage.scrollOffset != 0)
				{
					currentPage.scrollOffset = 0;
					changed = true;
				}
			}
			else if (!fitsItemWithin(item, 3))
			{
				int bottom = contentBottom - currentPage.contentHeight;
				int top = -item.top;
				currentPage.scrollOffset = top > bottom ? top : bottom;
				changed = true;
			}

			if (changed)
			{
				updateSelectable();
				instance.repaint();
			}
		}
	}

	/**
	 * Digits on a focused plain editor enter edit mode and start a multi-tap cycle that commits
	 * after 1 s; a formatted editor opens through the select command; a choice takes the digit
	 * directly. Key 0 on a CyclicGroup, or on an item inside one, resets it to index 0 and focuses
	 * the group.
	 */
	private void handleDigitKey(int keyCode)
	{
		Item item = currentPage.getFocusedItem();
		boolean handled = false;
		if (selectable && item != null)
		{
			switch (item.type)
			{
				case 7:
					TextEditor editor = (TextEditor) item;
					if (editor.formatted)
					{
						midlet.commandAction(TortenorMIDlet.selectCommand, this);
					}
					else
					{
						setEditMode(true);
						editor.pressKey(keyCode);
						pendingChars = editor.getKeyCycle();
						if (pendingChars != null)
						{
							startRepeatTimer();
							lastKey = keyCode;
						}
						repaint();
					}
					handled = true;
					break;

				case 9:
					Choice spinner = (Choice) item;
					setEditMode(true);
					spinner.selectKey(keyCode);
					repaint();
					handled = true;
					break;
			}

			if (!handled && keyCode == KEY_NUM0)
			{
				if (item instanceof CyclicGroup)
				{
					((CyclicGroup) item).setIndex(0);
					refreshScreen();
				}
				else if (item.container instanceof CyclicGroup)
				{
					CyclicGroup group = (CyclicGroup) item.container;
					currentPage.setFocus(group, false, false);
					group.setIndex(0);
					refreshScreen();
					resetScroll();
				}
			}
		}
		else if (currentPage instanceof Conversation && !((Conversation) currentPage).empty)
		{
			ChatController.showComposeBox();
		}
	}

	/**
	 * Backspace on a plain editor or a reset of a choice, both entering edit mode first; for the
	 * editor any multi-tap state is flushed afterwards.
	 */
	public void deleteChar()
	{
		Item item = currentPage.getFocusedItem();
		if (selectable && item != null)
		{
			switch (item.type)
			{
				case 7:
					TextEditor editor = (TextEditor) item;
					if (!editor.formatted)
					{
						setEditMode(true);
						editor.backspace();
						pendingChars = null;
						flushRepeat();
						repaint();
					}
					break;

				case 9:
					setEditMode(true);
					((Choice) item).resetSelection();
					repaint();
					break;
			}
		}
	}

	/**
	 * On an editor in edit mode, drops the multi-tap timer and pending characters without
	 * committing them and cycles the shift state.
	 */
	public void clearChar()
	{
		Item item = currentPage.getFocusedItem();
		if (editMode && item != null && item.type == 7)
		{
			repeatDeadline = -1L;
			((TextEditor) item).cycleShift();
			pendingChars = null;
			repaint();
		}
	}

	/**
	 * While editing, left and right move the editor cursor (committing a pending tap) or the
	 * choice selection. Otherwise right opens the active message's request when no jump is
	 * pending, and every other case moves the tab jump.
	 */
	private void handleDirectional(int direction)
	{
		boolean handled = false;
		if (editMode)
		{
			Item item = currentPage.getFocusedItem();
			if (selectable && item != null)
			{
				switch (item.type)
				{
					case 7:
						setEditMode(true);
						((TextEditor) item).moveCursor(direction);
						flushRepeat();
						repaint();
						handled = true;
						break;

					case 9:
						setEditMode(true);
						((Choice) item).moveSelection(direction);
						repaint();
						handled = true;
						break;
				}
			}
		}

		if (!handled)
		{
			if (direction == 1 && pendingPage == -1 && activeMessage != null && activeMessage.request != null)
				midlet.loadRequest(activeMessage.request);
			else
				shiftPage(direction);
		}
	}

	public static boolean isEditMode()
	{
		return editMode;
	}

	/**
	 * Leaving edit mode moves an editor's cursor to the end or ends a choice edit, and drops
	 * pending characters; a call with the current value does nothing.
	 */
	public static void setEditMode(boolean on)
	{
		if (on != editMode)
		{
			editMode = on;
			Item item = currentPage.getFocusedItem();
			if (!on)
			{
				if (item != null)
				{
					switch (item.type)
					{
						case 7:
							((TextEditor) item).moveCursorToEnd();
							break;

						case 9:
							((Choice) item).endEdit();
							break;
					}
				}

				pendingChars = null;
			}
		}
	}

	/**
	 * Commit deadline 1 s after the latest tap; waking the loop makes it begin polling every 300
	 * ms.
	 */
	private static void startRepeatTimer()
	{
		repeatDeadline = System.currentTimeMillis() + 1000L;
		wakeRunner();
	}

	/**
	 * Commits the pending multi-tap: a non-numeric editor types lastKey, otherwise the editor's
	 * key state is reset; all pending state is then cleared.
	 */
	private static void flushRepeat()
	{
		Item item = currentPage.getFocusedItem();
		if (item != null && item.type == 7)
		{
			TextEditor editor = (TextEditor) item;
			if (!editor.numeric && lastKey != -1)
				editor.typeChar(lastKey);
			else
				editor.resetKeyState();
		}
		repeatDeadline = -1L;
		pendingChars = null;
		lastKey = -1;
	}

	/**
	 * fonts[i] uses style i, valid because the three style bits cover 0..7.
	 */
	static
	{
		fonts = new Font[8];
        for (int i = 0; i < fonts.length; ++i)
        {
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, i, Font.SIZE_SMALL);
        }

        headerFont = fonts[0];
        labelFont = fonts[1];
        int height = labelFont.getHeight();
        // Example: a 14 px label font with 12 px icons gives lineHeight 14, textBaseline 2,
        // underlineY 12, scroll step 28 and a 16 px bottom bar; with 16 px icons instead,
        // lineHeight 16 and textBaseline 3.
        lineHeight = height < iconHeight ? iconHeight : height;
        textBaseline = 2 + (lineHeight - height) / 2;
        underlineY = lineHeight - 2;
        pageScrollStep = lineHeight * 2;
        topBarHeight = lineHeight;
        // The header is as tall as the logo when that is taller than the top bar, pushing page
        // content down.
        headerHeight = topLogoImage != null && topLogoImage.getHeight() > topBarHeight
                    ? topLogoImage.getHeight() : topBarHeight;
        bottomBarHeight = lineHeight + 2;
        cancelLabelWidth = 9 + labelFont.stringWidth("Cancel");
        iconY = (lineHeight - iconHeight) / 2;
        // Width reserved for the match clock, measured on the sample "00:00".
        timeTextWidth = headerFont.stringWidth("00:00");
        if (topLogoImage != null)
        {
            int spare = topBarHeight - topLogoImage.getHeight();
            if (spare > 0)
                logoOffsetY = spare / 2;
            else
                logoOffsetY = 0;

            // Title text starts 3 px after the logo, which sits at x 18.
            titleX = 18 + topLogoImage.getWidth() + 3;
        }
        else
        {
            logoOffsetY = 0;
            titleX = 18;
        }

        leftTextX = titleX + iconHeight + 3;
        rowInnerHeight = lineHeight + 2;
        // A field row plus 5 px; fitsItem uses it to tell a multi-line formatted editor from a
        // normal one.
        itemPadding = 2 + rowInnerHeight + 3;
        wideCharWidth = headerFont.charWidth('w');
        editBoxHeight = lineHeight + 1;
        numericBoxWidth = labelFont.stringWidth("123") + 8;
		// Width of the options-menu prefix column, measured on a digit and two spaces.
		commandTextX = headerFont.stringWidth("0  " );
	}
}
