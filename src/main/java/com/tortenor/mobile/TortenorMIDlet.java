/*
 * Runs a MIDlet that shows form screens fetched from a server. startApp shows a loading screen,
 * starts the worker thread (run) and an image loader, and sends a login request. Commands from the
 * canvas or the text box reach commandAction, which routes them through performLink and
 * loadRequest. loadRequest handles prefix-coded and local-channel requests itself; otherwise it
 * fetches the page when on the worker thread, or parks the request in pendingRequest through
 * queueRequest and wakes run. Fetched pages pass through a 20-entry history cache and then
 * showPage, which applies the staged place and logo and rebuilds the menu. Settings, messages and
 * friends live in record stores that run reads at start-up and saveRecord writes back.
 */
package com.tortenor.mobile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ItemList;
import unnamed.CameraItem;
import unnamed.ChatController;
import unnamed.FormScreen;
import unnamed.ButtonItem;
import unnamed.CommandItem;
import unnamed.CyclicGroup;
import unnamed.SportWatch;
import unnamed.Envelope;
import unnamed.ConversationRegistry;
import unnamed.Choice;
import unnamed.ContactSelectScreen;
import unnamed.SeparatorItem;
import unnamed.MainCanvas;
import unnamed.TextLayout;
import unnamed.Label;
import unnamed.Http;
import unnamed.Item;
import unnamed.TextEditor;
import unnamed.GraphicItem;
import unnamed.Choice2;
import unnamed.ImageCache;
import unnamed.Label2;
import unnamed.Channel;
import unnamed.Category;
import unnamed.Link;
import unnamed.ContactSelector;
import unnamed.SmsSender;
import unnamed.Contact2;
import unnamed.Outbox;

/**
 * The MIDlet is its own Runnable: run() is the worker loop. The monitor of this object guards
 * pendingRequest, which queueRequest, run and destroyApp share, and it is the monitor that wait()
 * and notifyAll() use.
 */
public final class TortenorMIDlet extends MIDlet implements CommandListener, Runnable {
    // Button whose link goes back one page in the history
    public final static ButtonItem defaultLink = new ButtonItem("","`1");
    /*========================================
      Commands
      ========================================*/
    public final static Command selectCommand = new Command("Select",Command.ITEM,1);
    /**
     * Back is added by showPage only when the page has a command button, and commandAction turns
     * it into that button's link or a one-step goBack.
     */
    public final static Command backCommand = new Command("Back",Command.BACK,2);
    /**
     * The SCREEN commands have priorities 20 to 30, so the platform lists History, Home, Options,
     * Help, Lock Keys and Exit after the page's own commands.
     */
    private final static Command historyCommand = new Command("History",Command.SCREEN,20);
    public final static Command homeCommand = new Command("Nuvolink Home",Command.SCREEN,21);
    private final static Command optionsCommand = new Command("Nuvolink Options",Command.SCREEN,22);
    public final static Command helpCommand = new Command("Help",Command.SCREEN,27);
    /**
     * This uses the MIDP two-label constructor, so the second argument is the long label rather
     * than a key binding.
     */
    public final static Command lockKeysCommand = new Command("Lock Keys","*",Command.SCREEN,28);
    public final static Command exitCommand = new Command("Exit","0",Command.EXIT,30);
    public final static Command yesCommand = new Command("Yes",Command.SCREEN,1);
    public final static Command okCommand = new Command("OK",Command.OK,1);
    public final static Command cancelCommand = new Command("Cancel",Command.SCREEN,2);
    /**
     * This is kept separate from okCommand because the text-box branch of commandAction tests for
     * it by reference. An OK from any other screen must not be taken as confirming the text edit.
     */
    private final static Command textOkCommand = new Command("OK", Command.OK, 1);
    
    /**
     * Every close command has priority 3. For a non-compact page, showPage adds at most one of
     * them, chosen by the page's tabId.
     */
    public final static Command closeChatCommand = new Command("Close Chat",Command.SCREEN,3);
    public final static Command closeChatroomsCommand = new Command("Close Chatrooms",Command.SCREEN,3);
    public final static Command closeConversationCommand = new Command("Close Conversation",Command.SCREEN,3);
    public final static Command closeMessagingCommand = new Command("Close Messaging",Command.SCREEN,3);
    public final static Command closeSpaceCommand = new Command("Close My Nuvolink Space",Command.SCREEN,3);
    public final static Command closeScoreCommand = new Command("Close Score Service",Command.SCREEN,3);
    
    /*========================================
      Fields
      ========================================*/
    public static TortenorMIDlet instance;
    /**
     * These are read from application properties in the constructor and are null when a property
     * is absent. ident can later be replaced through applySetting("ident"), from the stored
     * settings or from the server.
     */
    public static String serverUrl;
    public static String imageServerUrl;
    public static String ident;
    /**
     * Set by the "l" setting to true for any value other than "0". It decides whether Home and
     * Options are offered and whether connection failures show the setup help text.
     */
    public static boolean loggedIn;

    /**
     * switchPlace stores the logo for a new place in nextLogo, and showPage promotes it to logo
     * only when the next page is actually displayed.
     */
    public static Item logo, nextLogo;
    
    /**
     * The place change is staged in two steps. switchPlace only sets pendingPlace, and showPage or
     * handleSpecialRequest copies it into currentPlace. A failed fetch therefore leaves the
     * visible place unchanged.
     */
    public static Channel currentPlace; 
    private static Channel pendingPlace;

    /**
     * This is a single slot, not a queue. A request queued before the worker has taken the
     * previous one replaces it.
     */
    private static Envelope pendingRequest;
  
    /**
     * These two stacks are parallel: the page at index i was fetched for the request at index i.
     * cachePage changes both together and keeps at most 20 pairs.
     */
    private static Stack historyRequests = new Stack();
    private static Stack historyPages = new Stack();
    // Record IDs of the stored settings, keyed by setting name
    private static Hashtable recordIds = new Hashtable();
    
    /**
     * This is the native editor opened for a formatted TextEditor. commandAction compares the
     * Displayable against it to tell editor commands from canvas commands.
     */
    private static TextBox textBox;

    /**
     * The interval in milliseconds. The "pingSpeed" setting replaces it.
     */
    public static int pingInterval = 15000;
    /**
     * When chat is not enabled, the "time" setting is parked in pendingTime instead of being
     * passed to ChatController.setSenderName.
     */
    public static boolean chatEnabled = false;
    public static String pendingTime;
    
    /**
     * The starting place, made current in the constructor. Pages that handleSpecialRequest builds
     * on the client switch back to this exact object; the test is by reference.
     */
    public static Channel rootPlace = new Channel("root","Nuvolink",null,
                                                  0x3399FFL, 1,
                                                  false,null,null,null);
    
    /**
     * destroyApp clears this. The worker loop and its inner wait loop both test it, so clearing it
     * and then calling notifyAll lets run return.
     */
    public static boolean running = true;

    /**
     * The Display for this MIDlet, set in the constructor; show, showPage and vibrate all use it.
     */
    private static Display display;

    /**
     * The single canvas that every server or client page is drawn on. commandAction treats
     * commands from it as page interactions.
     */
    public static MainCanvas mainCanvas;

    /**
     * workerThread is compared with the current thread to decide whether network work may be done
     * inline (see isWorkerThread).
     */
    private static Thread workerThread,imageLoaderThread;
    /**
     * Runs on imageLoaderThread; the worker loop calls ImageCache.clearPending before each
     * request.
     */
    private static ImageCache imageLoader;

    /*========================================
      Methods
      ========================================*/

    public TortenorMIDlet() {
        // The static fields are set here so that the static helpers below can reach the MIDlet and
        // its display before startApp runs.
        instance = this;
        display = Display.getDisplay(this);

        // Check user identification and server address
        ident = getAppProperty("RMA-ident");
        // getAppProperty returns null for a missing attribute, so later code must allow for null
        // server addresses.
        serverUrl = getAppProperty("RMA-server");
        imageServerUrl = getAppProperty("RMA-image-server");

        // Each session begins in rootPlace, so the first request on channel "root" does not
        // trigger a place switch in loadRequest.
        currentPlace = rootPlace;
        // Create the canvas screen object necessary for event handling
        mainCanvas = new MainCanvas();
    }

    // Called every time the application is activated, i.e. shown
    public void startApp() {
        // Launch the worker thread
        if ((workerThread == null) || !workerThread.isAlive()) {
            // This reads a JAR resource through loadImage, which returns null on failure. In that
            // case the loading screen gets no items rather than an error.
            Image image = loadImage("/powered_by.png");
            Item[] itemArray;
            if (image != null) {
                itemArray = new Item[] {
                                       new SeparatorItem(false),
                                       new GraphicItem(image,1,2)
                };                
            }
            else {
                // An empty item array still produces a valid loading screen titled "Logging In".
                itemArray = new Item[0];
            }
            // Create a loading screen
            showPage(new FormScreen("root","1","Logging In",
                                    true,null,itemArray));
        
            // workerThread must be assigned and started before the login request below. On this UI
            // thread, loadRequest falls through to queueRequest, which calls
            // workerThread.isAlive() and then notifyAll to hand the request over. The request
            // stays in pendingRequest until run has finished loading the record stores.
            workerThread = new Thread(this);
            workerThread.start();

            // The image loader gets its own thread, so image downloads do not block the request
            // worker.
            imageLoader = new ImageCache();
            imageLoaderThread = new Thread(imageLoader);
            imageLoaderThread.start();
            // Begin loading the first page
            loadRequest(new Envelope("root","^login",null,false));
        }
    }

    // Called when you switch from the application to another one
    public void pauseApp() {
    }

    // Called before the application is destroyed
    public synchronized void destroyApp(boolean unconditional) {
        // running is cleared first. When notifyAll below wakes the worker, both the wait condition
        // and the outer loop condition in run then fail, and the thread returns.
        running = false;
        // Take steps to get the worker thread to exit
        try { Http.retry(); }
        catch (Throwable err) {}
        // notifyAll needs the monitor, which this synchronized method holds. Waking the worker is
        // what lets it see running == false instead of staying in wait().
        try { ChatController.disconnect();
            // Wake the worker thread so it can exit
            notifyAll();
        }
        catch (Throwable err) {}
    }

    //----------------------------------------
    // Command handling
    //----------------------------------------
    public void commandAction(Command command, Displayable d) {
        // Ignore all command events unless the keys are unlocked
        if (!MainCanvas.areKeysLocked()) {
            // Only two sources are handled: the main canvas and the text box. Commands from any
            // other Displayable, and every command while the keys are locked, are dropped.
            if (d == mainCanvas) {
                // User interface event; let the FormScreen handle it
                if (command == selectCommand) {
                    // Select the focused item on the current screen
                    // If nothing is selected then just make the screen scroll
                    if (MainCanvas.currentPage != null) {
                        // The page is read once into cp, so a page change during the switch below
                        // cannot mix two pages' items.
                        FormScreen cp = MainCanvas.currentPage;
                        Item item = cp.getFocusedItem();
                    
                        if (item != null) {
                            // With a focused item but no active selection, Select only resets the
                            // scroll position instead of acting on the item.
                            if (MainCanvas.hasSelection()) {
                                // Reach inside any GraphicItems
                                if (item.type == 5) {
                                    // A type-5 wrapper is replaced by its child before dispatch,
                                    // so a button inside an image behaves like a plain button.
                                    item = ((GraphicItem) item).child;
                                }
                            
                                // Do stuff based on what the item is
                                switch (item.type) {
                                // For a button, extraData is normally a confirmation text. It is
                                // shown as a hint with the button as the target, and the Yes
                                // command later passes that target to performLink. Priority-6
                                // buttons skip the hint because performLink uses their extraData
                                // as an SMS body.
                                case 2:
                                    // A button => follow its link
                                    ButtonItem b = (ButtonItem) item;
                                    if (b.extraData == null || b.priority==6) {
                                        performLink(cp, b);
                                    }
                                    else {
                                        MainCanvas.showHint(b.extraData,b); 
                                    }
                                    break;
                                // Both group types cycle to their next child. The screen is
                                // refreshed rather than just repainted because the visible child
                                // changes.
                                case 20:
                                case 24:
                                    // Switch the group to the next child
                                    ((CyclicGroup) item).next();
                                    MainCanvas.refreshScreen();
                                    break;
                                // This flips flag 1 on the label, which is the checkbox state read
                                // back when the form is submitted.
                                case 8:
                                    // Toggle the selected checkbox if applicable
                                    Label l = (Label) item;
                                    l.setFlag(1,!l.hasFlag(1));
                                    mainCanvas.repaint();
                                    break;
                                // Date choices toggle the canvas edit mode, in which the keys
                                // change the date instead of moving focus.
                                case 9:
                                    // Toggle edit mode for the date choice
                                    MainCanvas.setEditMode(!MainCanvas.isEditMode());
                                    mainCanvas.repaint();
                                    break;
                                case 10:
                                    // Toggle selection: switch/copy selection when focused
                                    Choice2 c = (Choice2) item;
                                    // Selecting commits the focused option. It never clears a
                                    // selection, so a required choice stays satisfied once it has
                                    // been picked.
                                    c.selected = c.focusedIndex;
                                    mainCanvas.repaint();
                                    break;
                                case 7:
                                    // Unformatted editors are edited inline on the canvas in edit
                                    // mode. Formatted ones open a native TextBox whose result is
                                    // written back in the textBox branch below.
                                    TextEditor input = (TextEditor) item;
                                    if (!input.formatted) {
                                        MainCanvas.setEditMode(!MainCanvas.isEditMode());
                                        mainCanvas.repaint();
                                    }
                                    else {
                                        // A flags value of 0 is TextField.ANY. Decimal numeric
                                        // inputs stay in ANY because NUMERIC would reject the
                                        // separator, and PASSWORD is OR'd in as a modifier.
                                        int flags = 0;
                                    
                                        if (input.numeric && !input.decimal) {
                                            flags = TextField.NUMERIC;
                                        }
                                        if (input.masked) {
                                            flags |= TextField.PASSWORD;
                                        }

                                        // A maxLength of zero or less means no limit, and the
                                        // TextBox then gets a 200-character cap. For example,
                                        // maxLength 0 gives 200, while maxLength 12 stays 12.
                                        int maxLength = (input.maxLength > 0 ? input.maxLength : 200);

                                        // With replaceOnType the editor opens empty, so typing
                                        // replaces the old value instead of appending to it.
                                        String text = input.replaceOnType ? "" : input.getValue();

                                        // The TextBox constructor throws IllegalArgumentException
                                        // when the initial text is longer than maxLength or breaks
                                        // the constraints. For example, a 250-character value with
                                        // the default cap of 200 throws here.
                                        try {
                                            textBox = new TextBox(TextLayout.textOf(input.resource),text,maxLength,flags);
                                        }
                                        catch (IllegalArgumentException ex) {
                                            // On that failure the editor opens empty with the same
                                            // title, length and flags.
                                            textBox = new TextBox(TextLayout.textOf(input.resource),"",maxLength,flags);
                                        }

                                        if (textBox != null) {
                                            // OK and Cancel are both handled in the d == textBox
                                            // branch. Either one returns the display to the
                                            // canvas; only OK copies the text back.
                                            textBox.addCommand(textOkCommand);
                                            textBox.addCommand(cancelCommand);
                                            textBox.setCommandListener(this);
                                            display.setCurrent(textBox);
                                        }
                                    }
                                    break;
                                case 23:
                                    // The item is stored in CameraItem.current before select(),
                                    // which lets later '%' requests routed to
                                    // CameraItem.handleRequest find it.
                                    CameraItem.current = (CameraItem) item;
                                    ((CameraItem) item).select();
                                    break;
                                case 11:
                                    // A channel item is opened by sending a request on the
                                    // channel's own name, with its description as the request
                                    // text.
                                    Channel ch = (Channel) item;
                                    loadRequest(new Envelope(ch.name,ch.description));
                                    break;
                                case 18:
                                    // Follow the item wrapped inside the graphic
                                    GraphicItem gi = (GraphicItem) item;
                                    // A type-18 wrapper is followed only when its child is a
                                    // button or a channel, using the same rules as cases 2 and 11.
                                    // Any other child type is ignored.
                                    if (gi.child != null) {
                                        switch (gi.child.type) {
                                        case 2:
                                            ButtonItem link = (ButtonItem) gi.child;
                                            if (link.extraData == null || link.priority==6) {
                                                performLink(cp, link);
                                            }
                                            else {
                                                MainCanvas.showHint(link.extraData,link);
                                            }
                                            break;
                                        case 11:
                                            Channel place = (Channel) gi.child;
                                            loadRequest(new Envelope(place.name,place.description));
                                            break;
                                        }
                                    }
                                    break;
                                case 19:
                                    ContactSelector cs = (ContactSelector) item;
                                    // The picker is given the current page as its parent. goBack
                                    // returns to that page directly, without touching the history.
                                    // The picker is primed with one command before it is shown.
                                    ContactSelectScreen css = new ContactSelectScreen(cp.screenId,cs,cp);
                                    css.handleCommand(new Envelope(cp.screenId,String.valueOf('a')));
                                    showPage(css);
                                    break;
                                case 13:
                                    Contact2 ct = (Contact2) item;
                                    // A contact with status 40, or with no unread messages, opens
                                    // a conversation. Otherwise a positive unread count is marked
                                    // read and the list refreshed, while a negative count does
                                    // nothing. For example, status 40 with 3 unread opens the
                                    // chat, and status 10 with 3 unread only marks them read.
                                    if (ct.status != 40 && ct.unreadCount()!=0) {
                                        if (ct.unreadCount()>0) {
                                            ct.markRead();
                                            MainCanvas.refreshScreen();
                                        }
                                    }
                                    else {
                                        ChatController.openConversationWith(ct);
                                    }
                                    break;
                                }
                            }
                            else {
                                MainCanvas.resetScroll();
                            }
                        }
                    }
                }
                else if (command instanceof CommandItem) {
                    // Menu commands built from page buttons carry their ButtonItem in action. They
                    // follow the same hint rule as buttons, except that no priority-6 exception
                    // applies here.
                    CommandItem c = (CommandItem) command;
                    if (c.action.extraData == null) {
                        performLink(MainCanvas.currentPage, c.action);
                    }
                    else {
                        MainCanvas.showHint(c.action.extraData,c.action); 
                    }
                }
                else if (command == backCommand) {
                    // Return to the previous screen
                    if (MainCanvas.currentPage.commandButton != FormScreen.emptyButton) {
                        // FormScreen.emptyButton suppresses Back completely. Any other non-null
                        // command button is followed as a link, and a null one means a single step
                        // back through the history.
                        if (MainCanvas.currentPage != null && MainCanvas.currentPage.commandButton != null) {
                            performLink(MainCanvas.currentPage, MainCanvas.currentPage.commandButton);
                        }
                        else {
                            goBack(1);
                        }
                    }
                }
                else if (command == historyCommand) {
                    // "^history" is built on the client by handleSpecialRequest from the current
                    // registry's history.
                    loadRequest(new Envelope("root","^history"));
                }
                else if (command == homeCommand) { 
                    loadRequest(new Envelope("root","1"));
                }
                else if (command == closeConversationCommand) {
                    // After closing, the matching list is reloaded: chatrooms when the current
                    // screen id is "irc", and the contact list otherwise. Both are non-sticky
                    // requests on local channels that ChatController resolves.
                    ChatController.closeConversation(ChatController.currentConversation);
                    if (MainCanvas.currentPage.screenId.equals("irc")) {
                        loadRequest(new Envelope("irc","@chatrooms",null,false));
                    }
                    else {
                        loadRequest(new Envelope("chat","@contacts",null,false));
                    }
                }
                else if (command == closeChatCommand) {
                    // Close all IM conversations
                    ConversationRegistry registry = ConversationRegistry.current();
                    // Each close command acts only if the current registry has the id for its tab;
                    // here -1 is the IM tab. After dismiss, current() is queried again, so
                    // whichever registry becomes current supplies the next screen.
                    if (registry != null && registry.id == -1) {
                        ChatController.closeConversations(false);
                        registry.dismiss();
                        // This repeats current() instead of reusing registry, because dismiss
                        // changes which registry is current.
                        showPage(ConversationRegistry.current().getScreen());
                    }
                }
                else if (command == closeChatroomsCommand) {
                    // Close all IRC conversations
                    ConversationRegistry registry = ConversationRegistry.current();
                    if (registry != null && registry.id == -2) {
                        ChatController.closeConversations(true);
                        registry.dismiss();
                        showPage(ConversationRegistry.current().getScreen());
                    }
                }
                else if (command == closeMessagingCommand) {
                    // Reset the messaging folder
                    ConversationRegistry registry = ConversationRegistry.current();
                    if (registry != null && registry.id == -4) {
                        registry.dismiss();
                        showPage(ConversationRegistry.current().getScreen());
                    }
                }
                else if (command == closeSpaceCommand) {
                    // Close the personal space
                    ConversationRegistry registry = ConversationRegistry.current();
                    if (registry != null && registry.id == -3) {
                        registry.dismiss();
                        showPage(ConversationRegistry.current().getScreen());
                    }
                }
                else if (command == closeScoreCommand) {
                    // The score tab (-5) also closes SportWatch before its registry is dismissed.
                    ConversationRegistry registry = ConversationRegistry.current();
                    if (registry != null && registry.id == -5) {
                        SportWatch.close();
                        registry.dismiss();
                        showPage(ConversationRegistry.current().getScreen());
                    }
                }
                else if (command == optionsCommand) {
                    Item[] items = new Item[] {
                                              Label.createSimple("images","1")
                    };

                    // The options request carries one extra label as its form data. Its text has
                    // no prefix that loadRequest handles, so it goes to the server.
                    loadRequest(new Envelope("root","]T:options:display",items));
                }
                else if (command == lockKeysCommand) {
                    // Once keys are locked, the first test in commandAction drops every command
                    // until MainCanvas unlocks them.
                    MainCanvas.setKeysLocked(true);
                }
                else if (command == exitCommand) {
                    // The exit button becomes the hint target. Yes sends it through performLink to
                    // loadRequest, whose '^' prefix reaches the ^exit branch of
                    // handleSpecialRequest, which calls exitApp.
                    MainCanvas.showHint("Are you sure you want to exit Nuvolink?",
                                        new ButtonItem("Exit","^exit"));
                }
                else if (command == cancelCommand) {
                    // Cancel ends the request's cancel mode, which queueRequest turns on, and
                    // calls Http.retry. destroyApp uses the same call when stopping the worker.
                    MainCanvas.setCancelMode(false);
                    Http.retry();
                }
                else if (command == yesCommand) {
                    // Yes acts on whatever hint target is pending, then clears the hint by showing
                    // a null one.
                    performLink(MainCanvas.currentPage, MainCanvas.hintTarget); 
                    MainCanvas.showHint(null,null);
                }
                else if (command == helpCommand) {
                    String helpLink = "help:";

                    FormScreen cp = MainCanvas.currentPage;
                
                    if (cp != null) {
                        // The help request names the current screen. For example, screen "chat"
                        // titled "Friends" produces "help:chat:Friends", and with no page it is
                        // just "help:".
                        helpLink += cp.screenId+":"+cp.title;
                    }

                    loadRequest(new Envelope("root",helpLink,null,false));
                }
            }
            else if (d == textBox) {
                // The value is written back only if the focused item is still a TextEditor, type
                // 7. Cancel skips this and simply returns to the canvas below.
                if (command == textOkCommand) {
                    Item item = MainCanvas.currentPage.getFocusedItem();
                    if (item != null && item.type == 7) {
                        TextEditor input = (TextEditor) item;
                        
                        try {
                            // setText may reject numeric input with NumberFormatException. Its
                            // message is shown as a hint and the old value is kept.
                            input.setText(textBox.getString());
                        }
                        catch (NumberFormatException ex) {
                            MainCanvas.showHint(ex.getMessage(), null);
                        }
                    }   
                }

                // Whether or not OK is selected, go back to the form        
                display.setCurrent(mainCanvas);
            }
        }
    }

    /**
     * Dispatches a selected button by its priority. 2 shows an image, 3 opens an external link, 6
     * sends an SMS, and every other value goes to the history or request path. An empty actionName
     * does nothing at all.
     */
    public void performLink(FormScreen cp, ButtonItem b) {
        // User has selected a link; load the destination
    
        if (b.actionName.length() > 0) {
            // Only the special-case choice uses the value modulo 8; the default path below tests
            // the raw bits. For example, priority 10 becomes 2 (image), 14 becomes 6 (SMS), and 12
            // becomes 4 (default path).
            int prio = b.priority;
            if (prio > 7) { prio %= 8; }
            
            // Is this a special button?
            switch (prio) {
            case 2:
                // Request an image to be shown
                loadRequest(new Envelope(cp.screenId,'\u00ac'+b.actionName));
                break;
            
            case 3:
                // Leave this application to open the link in another place
                String url = b.actionName;
                // An open chat socket is closed before leaving the app, and closedChat records
                // this. The follow-up page then offers a reconnect, and on failure the socket is
                // reopened.
                boolean closedChat = false;
                try {
                    if (ChatController.isConnected()) {
                        ChatController.disconnect();
                        closedChat = true;
                    }
            
                    // platformRequest hands the URL to the device. The page loaded next carries
                    // the URL after its prefix, so the Retry button on it can try again.
                    platformRequest(url);
                    if (closedChat) {
                        loadRequest(new Envelope(currentPlace.name,"^socketclosed"+url,null,false));
                    }
                    else {
                        loadRequest(new Envelope(currentPlace.name,"^platform_request"+url,null,false));
                    }
                }
                catch (ConnectionNotFoundException err) {
                    // If the device cannot open the link, a chat connection closed above is
                    // restarted, so the failed attempt leaves chat as it was.
                    if (closedChat) {
                        ChatController.startAction("reconnect");
                    }
                    MainCanvas.showHint("Your phone could not open the link.",null);
                }
            
                break;
            
            case 6:
                // SMS is attempted only when the platform exposes the SMSC property. The number
                // comes from actionName and the body from extraData, and nothing is sent if either
                // is null.
                if (System.getProperty("wireless.messaging.sms.smsc")!=null) {
                    SmsSender sender = new SmsSender();
                    
                    String number = null;
                    String body = null;
                    
                    try {
                        number = b.actionName;
                        body = b.extraData;
                    }
                    catch (Exception ex) {}
                    if (number != null && body != null) {
                        sender.send(number,body,0);
                    }
                    sender = null;
                }
                else {
                    MainCanvas.showHint("You phone does not allow Nuvolink to send SMS messages.",null);
                }
                break;
                
            default:
                // A leading backtick marks a history step. For example, "`2" calls goBack(2), and
                // the defaultLink "`1" steps back one page.
                if (b.actionName.length()>0 && b.actionName.charAt(0)=='`') {
                    // This is a history number
                    int historyIndex = Integer.parseInt(b.actionName.substring(1));
                    goBack(historyIndex);
                }
                else {
                    Item[] items = null;
                    // A normal link (probably)
                    boolean okToSend = true;

                    // Bit 4 makes the button submit the form. findValidationError collects every
                    // form field and returns the first error, which is shown instead of sending.
                    // If there are no fields, items stays null.
                    if ((b.priority & 4) == 4) {
                        // This button also submits a form: find all form data
                        Vector validFormItems = new Vector();
                        String errorMessage = findValidationError(validFormItems,cp);
                
                        if (errorMessage != null) {
                            okToSend = false;
                            MainCanvas.showHint(errorMessage, null);
                        }
                        else if (validFormItems.size() >0 ) {
                            items = new Item[validFormItems.size()];
                            validFormItems.copyInto(items);
                        }
                    }
                    if (okToSend) {
                        // forceNew needs both bits 1 and 4. For example, priority 5 submits and
                        // forces a new page, while priority 4 or 12 only submits.
                        boolean forceNew = ((b.priority & 5)==5);
                        loadRequest(new Envelope(cp.screenId,b.actionName,items,true,forceNew));
                    }
                }
                break;
            }
        }
    }

    /**
     * Walks the items of parent depth-first, adding every formField item to l in screen order and
     * descending into nested CyclicGroups. It returns the first validation message found, or null
     * when all fields pass. Cyclic groups are read with getAnyItem rather than getItem.
     */
    private static String findValidationError(Vector l, ItemList parent) {
        String err = null;
        int size = parent.size();
        // The loop stops at the next index after an error. The item that failed is still added to
        // l below.
        for (int i=0; i<size && err==null; ++i) {
            Item item;
            if (parent instanceof CyclicGroup) {
                item = ((CyclicGroup) parent).getAnyItem(i);
            }
            else {
                item = parent.getItem(i);
            }
        
            // Validate the item
            if (item != null && item.formField) {
                // Validation is chosen by the numeric item type. Types without a case here are
                // collected as fields without any check.
                switch (item.type) {
                case 19:
                    // Make sure that at least one contact is selected
                    ContactSelector ct = (ContactSelector) item;
                    if (ct.getContactCount() < 1) {
                        err = "Please choose a contact to send to.";
                    }
                    break;
                case 7:
                    // Handle minimum and maximum length validation
                    TextEditor input = (TextEditor) item;
                    int len = input.getValue().length();
                
                    // A bound of 0 is not checked. For example, min 2 and max 8 with "a" gives "…
                    // must be between 2 and 8 characters long."; min 1 gives "… is a required
                    // field."; and min = max = 4 gives "… must be 4 characters long."
                    if ((input.minLength>0 && len<input.minLength) || (input.maxLength>0 && len>input.maxLength)) { 
                        if (input.minLength==1) {
                            err = TextLayout.textOf(input.resource)+" is a required field.";
                        }
                        else if (input.minLength==input.maxLength) {
                            err = TextLayout.textOf(input.resource)+" must be "+input.minLength+" characters long.";
                        }
                        else {
                            err = TextLayout.textOf(input.resource)+" must be between "+input.minLength+
                                " and "+input.maxLength+" characters long.";
                        }
                    }
                
                    break;
                case 9:
                    // Handle min/max date constraints
                    Choice ch = (Choice) item;
                
                    if (ch.checkRange && (ch.earliest!=null||ch.latest!=null)) {
                        // Dates are compared as milliseconds since the epoch, and only when
                        // checkRange is set and at least one bound exists. earliest is tested
                        // before latest.
                        long value = ch.value.getTime().getTime();
                    
                        if (ch.earliest != null && value<ch.earliest.getTime().getTime()) {
                            err = TextLayout.textOf(ch.title)+" must be no earlier than "+Choice.format(ch.earliest);
                        }
                        else if (ch.latest != null && value>ch.latest.getTime().getTime()) {
                            err = TextLayout.textOf(ch.title)+" must be no later than "+Choice.format(ch.latest);
                        }
                    }
                    break;
                case 10:
                    // Require a selection where one is mandatory
                    Choice2 choice = (Choice2) item;
                    
                    // A selected index of -1 means nothing has been chosen yet.
                    if (choice.required && choice.selected == -1) {
                        err = "Please select a "+TextLayout.textOf(choice.resource)+'.';
                    }
                    break;
                case 23:
                    CameraItem cam = (CameraItem) item;
                    // A required camera field fails until a snapshot has been taken. showPage
                    // clears snapshot when the page is left.
                    if (cam.required && cam.snapshot==null) {
                        err = "Please select an image.";
                    }
                }
            }
        
            // Add this item as a form field
            if (item.formField) {
                // Fields are gathered even while errors are being checked, so l ends in screen
                // order, with a group's own entry before its children.
                l.addElement(item);
            }
       
            // Search nested sub-items
            if (err==null && item instanceof CyclicGroup) {
                // Nested groups are searched only while no error has been found. Their fields are
                // appended to the same list.
                err = findValidationError(l,(CyclicGroup) item);
            }
        }
    
        return err;
    }
    
    /**
     * The platform does not call destroyApp after the MIDlet calls notifyDestroyed itself. The
     * worker is therefore stopped explicitly before the MIDlet is marked destroyed.
     */
    private void exitApp() {
        // Exit the application
        destroyApp(true);
        notifyDestroyed();
    }

    public void goBack(int index) {
        // A contact picker steps back to the page that opened it, without touching the history
        // stack.
        if (MainCanvas.currentPage instanceof ContactSelectScreen) {
            showPage(((ContactSelectScreen) MainCanvas.currentPage).parent);
        }
        else {
            Stack history = ConversationRegistry.current().history;
            // The stack needs more than index entries. For example, goBack(2) with two entries
            // does nothing.
            if (history != null && history.size() > index) {
                // Index 0 pops the top request and reloads it as non-sticky. fetchPage then
                // bypasses the cache and asks the server again, which is what the error page's
                // "`0" Retry button relies on.
                if (index==0) {
                    // Reload the latest page
                    Envelope req = (Envelope) history.pop();
                    // With sticky cleared, fetchPage skips findCachedPage and asks the server.
                    req.sticky = false;
                    loadRequest(req);
                }
                else {
                    // Pop the relevant number of pages
                    for (int i=0; i<index; ++i) {
                        ((Envelope) history.pop()).detach();
                    }
                    // After index entries are detached, the next one is loaded sticky so that
                    // fetchPage can reuse its cached page. For example, with [A, B, C], goBack(1)
                    // detaches C and reloads B from the cache.
                    Envelope req = (Envelope) history.pop();
                    req.sticky = true;
                    loadRequest(req);
                }
            }
        }
    }

    public static void show(Displayable d) {
        display.setCurrent(d);
    }

    /**
     * Does nothing when already in the named place. The message starts with '*', which
     * buildErrorPage drops when Http.isErrorMessage accepts the message.
     */
    public static void enterPlace(String placeName) throws IOException {
        // Set the current place to correspond to the specified ID
        // Throws an exception if the place is not recognized.
        if (!placeName.equals(currentPlace.name)) {
            if (!Channel.isRegistered(placeName)) {
                throw new IOException("*Failed to enter "+placeName+'.');
            }
            else {
                switchPlace(Channel.find(placeName));
            }
        }
    }

    public static void switchPlace(Channel place) throws IOException {
        // Set the current place
        if (!place.equals(currentPlace)) {
            // switchPlace only stages the change. showPage, or handleSpecialRequest, commits
            // pendingPlace, so the old place stays current until a page is actually shown.
            pendingPlace = place;
        
            // Attempt to load the logo while on this thread
            if (place.visible) {
                // The logo is kept when the current logo is a type-5 graphic already named after
                // this place. nextLogo is then null and showPage leaves logo as it is.
                if (logo != null &&
                    logo.type == 5 &&
                    place.name.equals(((GraphicItem) logo).name)) {
                    nextLogo = null;
                }
                else {
                    try {
                        // The logo is loaded on the calling thread, which in loadRequest's own
                        // place switch is the worker, so the download does not block the UI.
                        nextLogo = Http.loadLogo(place.name,place.level);
                    }
                    catch (InterruptedIOException err) {
                        // Interruption is passed up so that loadRequest can abandon the request.
                        // Any other failure only replaces the logo with a text label.
                        throw err;
                    }
                    catch (Exception ex) {
                        // Use a simple label if the logo can't be found
                        nextLogo = new Label2(place.title,true,1);
                    }
                }
            }
        }
    }

    /**
     * Routes one request. It first checks client prefixes, then local screens and channels, then
     * switches place on the worker thread. Finally the worker fetches and shows the page, and any
     * other thread queues the request. A request queued from the UI thread passes through here
     * again on the worker, so the early steps must stay harmless on a second pass.
     */
    public void loadRequest(Envelope r) {
        // Load a screen using some special modes
        boolean executing = isWorkerThread();
        if (r != null) {
            boolean done = false;
            
            // Advance the canvas message if it belongs to this request
            if (MainCanvas.activeMessage != null && r.equals(MainCanvas.activeMessage.request)) {
                // A canvas message tied to this request is advanced as soon as the request is
                // acted on.
                MainCanvas.advanceMessage();
            }
            
            // React to certain special requests
            String rText = r.text;
            if (rText.length() > 0) {
                // The first character selects client-side handling: '$' goes to the outbox, '^' to
                // handleSpecialRequest, '+' opens the SMS folder, and '%' goes to the camera. Any
                // other first character continues below.
                switch (rText.charAt(0)) {
                // The outbox copy drops the '$', so "$foo" is queued with text "foo" on the same
                // channel and with the same lines.
                case '$':
                    // Queue the request in the outbox
                    Outbox.send(new Envelope(r.channel,
                                                rText.substring(1),r.lines));
                    done = true;
                    break;
                // handleSpecialRequest returns false for "^login" and for unknown codes, so those
                // continue to the server. Login is rewritten in place first when on the worker.
                case '^': // ^ => handle on the client
                    done = handleSpecialRequest(r);
                    break;
                case '+':
                    // Open the SMS folder
                    try {
                        // Place switches for local services swallow every exception, because the
                        // screen is built locally whether or not the place's logo loads.
                        switchPlace(ChatController.textService);
                    }
                    catch (Exception ex) {}
                    ContactSelectScreen.buildScreen(r,"text");
                    done = true;
                    break;
                case '%':
                    // Snapshot handler: deal with input directly
                    CameraItem.handleRequest(r);
                    done = true;
                    break;
                }
            }
            
            // Let local screens and services handle the request
            if (!done) {
                // While a contact picker is showing, it gets the first chance at the request,
                // re-addressed to its own screen id. If it declines, the request goes on to the
                // server.
                if (MainCanvas.currentPage instanceof ContactSelectScreen) {
                    done = ((ContactSelectScreen) MainCanvas.currentPage).handleCommand(new Envelope(MainCanvas.currentPage.screenId,r.text,r.lines));
                }
                else if (r.channel.equals("chat")) {
                    // Specially handle a local request for the IM contact list
                    try {
                        // The chat, irc, text and sportwatch channels are answered entirely on the
                        // device, without reaching fetchPage.
                        switchPlace(ChatController.chatService);
                    }
                    catch (Exception ex) {}
                    ChatController.resolveRequest(r);
                    done = true;
                }
                else if (r.channel.equals("irc")) {
                    // Specially handle a local request for the chatrooms list
                    try {
                        switchPlace(ChatController.ircService);
                    }
                    catch (Exception ex) {}
                    ChatController.resolveRequest(r);
                    done = true;
                }
                else if (r.channel.equals("text")) {
                    // Open the messaging folder
                    try {
                        switchPlace(ChatController.textService);
                    }
                    catch (Exception ex) {}
                    ChatController.resolveFolderRequest(r);
                    done = true;
                }
                else if (r.channel.equals("sportwatch")) {
                    try {
                        switchPlace(SportWatch.service);
                    }
                    catch (Exception ex) {}
                    SportWatch.open(r);
                    done = true;
                }
            }
            
            // Switch to the request's channel
            if (!done && !r.channel.equals(currentPlace.name)) {
                // The place is switched only on the worker thread, because enterPlace may download
                // a logo. A UI-thread call leaves this to the worker's pass after queueRequest.
                if (executing) {
                    try {
                        enterPlace(r.channel);
                    }
                    catch (InterruptedIOException ex) {
                        // An interrupted logo load abandons the whole request. An unknown place is
                        // ignored, and the page is still fetched in the current place.
                        done = true;
                    }
                    catch (Exception ex) {
                        // Not a known place; load the request anyway
                    }
                }
            }
            
            if (done) {
                return;
            }
            else if (executing) {
                // fetchPage returns null when an interrupted load happens after login. Nothing is
                // shown then, and the current page stays.
                FormScreen page = fetchPage(r);
            
                if (page != null) {
                    // The request and page are recorded in the conversation registry before being
                    // shown; goBack and the History screen read that registry.
                    ConversationRegistry.record(r,page);
                    showPage(page);
                    
                    // Reset the "My Place" list if necessary
                    if (page.screenId.equals("myplace") && page.title.equals("R")) {
                        Contact2.syncFromPage(page);
                    }
                }
            }
            else {
                // Request the worker thread to talk to the server
                queueRequest(r);
            }
        }
    }

    /**
     * Used to decide whether network and record-store work may run inline.
     */
    public static boolean isWorkerThread() {
        return (Thread.currentThread() == workerThread);
    }

    /**
     * Synchronized so that the write to pendingRequest is seen by run, and so that notifyAll is
     * allowed. A newer request replaces one the worker has not started.
     */
    public synchronized void queueRequest(Envelope e) {
        // Store a request and restart the executing thread
        if (e != null) {
            // For example, if the worker is loading A and the user queues B and then C, C
            // overwrites B. run's finally block then sees pendingRequest != A and keeps C for the
            // next pass.
            pendingRequest = e;
        
            // Allow cancellation of the request
            MainCanvas.setCancelMode(true);
        
            // A worker that has died is replaced. Its wait loop then finds pendingRequest already
            // set and does not wait.
            try {
                // Restart the worker thread to take care of this
                if (!workerThread.isAlive()) {
                    workerThread = new Thread(this);
                    workerThread.start();
                }
            
                notifyAll();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Builds a reusable page for a sticky request. A request already linked to a page reuses that
     * page; otherwise an equal request is looked up in historyRequests. A page that is found is
     * duplicated and linked to r in both directions, and r's title is set from it. It returns null
     * on a cache miss.
     */
    private static FormScreen findCachedPage(Envelope r) {
        // Look up a page from the history and update all necessary fields
        FormScreen page = null;
        
        if (r.owner != null) {
            // An owner page is duplicated with false and a history page with true. The caller
            // always gets a fresh copy, so the cached page is left unchanged.
            page = r.owner.duplicate(false);
        }
        else {
            // indexOf compares with Envelope.equals, so an equal request built elsewhere matches
            // the cached entry.
            int index = historyRequests.indexOf(r);
    
            if (index > -1) {
                page = (FormScreen) historyPages.elementAt(index);
            }
    
            if (page != null) {
                page = page.duplicate(true);
            }
        }
        
        // r.owner now points at the duplicate, so a later findCachedPage for this same request
        // copies it instead of searching the history.
        if (page != null) {
            r.title = page.subtitle;
            r.owner = page;
            page.request = r;
        }
        
        return page;
    }

    /**
     * Stores the pair as the newest entry. Every older equal request is removed first, and the
     * oldest entries are evicted so that at most 20 remain.
     */
    public static void cachePage(Envelope r, FormScreen page) {
        r.title = page.subtitle;    
    
        // Removing all matches keeps each request at most once, and the two stacks stay aligned
        // because both are removed at the same index.
        int index = historyRequests.indexOf(r);
        while (index > -1) {
            historyRequests.removeElementAt(index);
            historyPages.removeElementAt(index);
            index = historyRequests.indexOf(r);
        }
    
        // With 20 entries already stored, one is dropped from index 0 (the oldest) and the new
        // pair makes 20 again.
        while (historyRequests.size() >= 20) {
            historyRequests.removeElementAt(0);
            historyPages.removeElementAt(0);
        }
    
        historyRequests.push(r);
        historyPages.push(page);
    }

    /**
     * Called when the "i" setting arrives; afterwards every sticky request misses the cache and
     * goes to the server.
     */
    public static void clearHistory() {
        // Clear the cached pages
        historyRequests.removeAllElements();
        historyPages.removeAllElements();
    }

    /**
     * Reads every record of a store and decodes it with Item.fromBytes. It routes settings, links
     * and friends to their owners, and stores each record id in item.index so that saveRecord can
     * later overwrite it. All errors are swallowed, and a missing store is created empty because
     * the open call creates it.
     */
    private static void loadRecords(String store) {
        // Load from the specified record store
        RecordStore recordStore = null;
        RecordEnumeration re = null;
    
        try {
            // Open the record store with the given name
            recordStore = RecordStore.openRecordStore(store, true);
            re = recordStore.enumerateRecords(null, null, false);

            boolean aborted = false;
            
            // aborted stops reading once the stored account was wiped, so the old user's remaining
            // records are not applied.
            while (!aborted && re.hasNextElement()) {
                int index = re.nextRecordId();
                byte[] recordData = recordStore.getRecord(index);
    
                Item item = Item.fromBytes(recordData,null);
    
                if (item != null) {
                    // The record id goes into item.index; saveRecord uses it to replace this
                    // record instead of adding a new one.
                    item.index = index;
    
                    if (store.equals("settings") && item.type == 12) {
                        // Special code for setting values
                        Label label = (Label) item;
    
                        // The stored ident is compared with the one from the application
                        // properties. With an empty property the stored identity is adopted;
                        // otherwise every store is wiped.
                        if (label.label.equals("ident")) {
                            // Check for changes in the home identity: reset the account
                            if (!label.getValue().equals(ident)) {
                                // applySetting("ident") also saves the value, because that branch
                                // persists whatever the persist flag is.
                                if (ident==null || ident.length()==0) {
                                    applySetting("ident",label.getValue(),false);
                                }
                                else {
                                    // The store is closed before resetAccount because
                                    // RecordStore.deleteRecordStore fails on a store that is still
                                    // open.
                                    try {
                                        recordStore.closeRecordStore();
                                    }
                                    catch (Exception ex) {}
                                    resetAccount();
                                    
                                    // The old account data has been cleared
                                    MainCanvas.showHint("Old account found and cleared.",null);
                                    
                                    // Don't continue processing old user's data
                                    aborted = true;
                                }
                            }
                        }
                        else {
                            // Settings read from disk are applied with persist false, so applying
                            // them does not write them back.
                            applySetting(label.label,label.getValue(),false);
                        }
    
                        // The name-to-id map lets saveRecord overwrite an existing setting rather
                        // than append another record with the same name.
                        recordIds.put(label.label,new Integer(index));
                    }
                    else if (item.type == 15) {
                        // Insert stored links into their category
                        Link l = ((Link) item);
                        // Links from any store go into their category by folder id. A link whose
                        // category is not found is dropped.
                        Category category = Category.find(l.folderId);
                        
                        if (category != null) {
                            category.addChild(l);
                        }
                    }
                    else if (store.equals("friends") && item.type == 13) {
                        // Load stored contacts back into the friends list
                        Contact2.loadFriend((Contact2) item);
                    }
                }
            }
        }
        catch (Exception ex) {}
        finally {
            if (re != null) {
                re.destroy();
            }
    
            try {
                // Close the record store
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ex) {}
        }
    }

    /**
     * Serialises item with Item.writeItem and writes it into the named store. An existing record
     * id in item.index is replaced; otherwise a record is added and item.index updated. It returns
     * the record id, or -1 if serialisation or the store failed.
     */
    public static int saveRecord(Item item, String store) {
        // Add or replace a record within the specified store
        // Returns the new index of the item
        int index = -1;
    
        if (item != null) {
            RecordStore recordStore = null;

            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

            DataOutputStream out = new DataOutputStream(bytesOut);

            byte recordData[] = null;
         
            try {
                Item.writeItem(out,item);
                recordData = bytesOut.toByteArray();
            }
            catch (Exception ex) {}
	
            try {
                out.close();
            }
            catch (Exception ex) {}
            try {
                bytesOut.close();
            }
            catch (Exception ex) {}
	    
            // If serialisation failed, the store is never opened and -1 is returned.
            if (recordData != null) {
                try {
                    // Open a record store named by store
                    recordStore = RecordStore.openRecordStore(store, true);
                    recordStore.getNumRecords();

                    // Check for the settings store to look up settings by label
                    if (store.equals("settings") && item.index==-1 && item.type==12) {
                        // A settings label without a record id takes the id remembered for its
                        // name. For example, a second save of "pingSpeed" after the first one
                        // stored record 7 overwrites record 7.
                        Label label = (Label) item;
                    
                        // Lookup the item's ID by settings name
                        try {
                            Integer IDobj = (Integer) recordIds.get(label.label);
                            if (IDobj != null) {
                                item.index = IDobj.intValue();
                            }
                        }
                        catch (Exception ex) {}
                    }
                
                    // Get the index for a new record, or replace the existing one
                    if (item.index != -1) {
                        try {
		    	
                            // A stale id, for example after the store was deleted, throws
                            // InvalidRecordIDException. The index is then reset and the data
                            // appended below.
                            recordStore.setRecord(item.index, recordData, 0, recordData.length);
                            index = item.index;
                        }
                        catch (InvalidRecordIDException ex) {
                            item.index = -1;
                        }
                    }
		
                    if (item.index == -1) { 
                        // addRecord returns the new record id, which becomes the item's index and,
                        // for settings, the id remembered for its name.
                        item.index = recordStore.addRecord(recordData, 0, recordData.length);
                        index = item.index;
			    
                        // Add the setting to the internal lookup hash table
                        if (store.equals("settings") && item.type==12) {
                            recordIds.put(((Label) item).label,new Integer(index));
                        }
                    }
                }
                catch (RecordStoreException ex) {	
                } 
                catch (Exception ex) {
                }
                finally { 
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    }
                    catch (RecordStoreException ex) {}
                }
            }
        }
    
        return index;
    }

    /**
     * The store is opened without creating it, so a missing store or record id is silently
     * ignored.
     */
    public static void deleteRecord(int index, String store) {
        // Delete a record from the specified store
        RecordStore recordStore = null;
    
        try {
            recordStore = RecordStore.openRecordStore(store, false);
            recordStore.deleteRecord(index);
        }
        catch (Exception ex) {}
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ex) {}
        }
    }

    /**
     * Deletes at most one record per call, the one with the lowest record id. MIDP record ids grow
     * with each addition, so this is the oldest. It returns that id, or 100000 if no record was
     * seen.
     */
    public static int trimRecords(String store, int retain, boolean force) {
        // Trim the records according to a FIFO rule
        RecordStore recordStore = null;
        RecordEnumeration recordEnum;
        int numRecords = 0;
        // This sentinel is returned unchanged when the store is missing or empty.
        int index = 100000;
    
        try {
            recordStore = RecordStore.openRecordStore(store, false);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            numRecords = recordEnum.numRecords();
        
            while (recordEnum.hasNextElement()) {
                int i = recordEnum.nextRecordId();
                if (i < index) {
                    // Keep track of the lowest valued record
                    index = i;
                }
            }		
        }
        catch (Exception ex) {}
    
        // force sets retain to 0, so any non-empty store loses its oldest record.
        if (force) {
            retain = 0;
        }
    
        // For example, with ids 3, 4 and 9 and retain 3, the count 3 >= 3 deletes record 3 and
        // returns 3. With retain 5, nothing is deleted, but 3 is still returned.
        if (numRecords >= retain && numRecords>0) {
            try {
                recordStore.deleteRecord(index);
            }
            catch (Exception ex) {}
        }
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    
        return index;
    }

    /**
     * Deletes the settings, message and friends stores and clears the in-memory maps, links and
     * categories. It then re-saves the current ident, so it becomes the only stored setting. The
     * "contacts" store is left in place.
     */
    public static void resetAccount() {
        // Delete all settings files
        try { RecordStore.deleteRecordStore("settings"); }
        catch (Exception ex) {}
        // Delete the stored messages
        try { RecordStore.deleteRecordStore("outgoing_messages"); }
        catch (Exception ex) {}
        try { RecordStore.deleteRecordStore("other_messages"); }
        catch (Exception ex) {}
        // Delete the friends list
        try { RecordStore.deleteRecordStore("friends"); }
        catch (Exception ex) {}

        recordIds.clear();
        ChatController.senderName = null;

        Link.clearAll();
        Category.clear();

        // ident is saved again straight away, so the next start still finds the identity and does
        // not treat the device as a new account.
        applySetting("ident", ident, false);

        // With chat running, the sender name is cleared and a sync requested; otherwise only the
        // parked time value is dropped.
        if (chatEnabled) {
            ChatController.setSenderName(null);
            ChatController.requestSync(false);
        }
        else {
            pendingTime = null;
        }
    }

    /**
     * Worker thread body. It first restores stored state, then removes unexpected stores. It then
     * loops, taking pendingRequest under the monitor and loading it without the lock until running
     * is cleared or a new worker replaces this thread.
     */
    public void run() {
        // Load the stored records
        loadRecords("settings");
        // Settings are read first. If they trigger resetAccount, the later stores were just
        // deleted and are reopened empty, because loadRecords creates them.
        loadRecords("outgoing_messages");
        loadRecords("other_messages");         
        loadRecords("friends");
    
        // Delete unwanted stores
        String[] stores = RecordStore.listRecordStores();
        // Any store other than the five known names is deleted.
        for (int i = stores.length - 1; i > -1; --i) {
            if (!stores[i].equals("settings") &&
                !stores[i].equals("outgoing_messages") &&
                !stores[i].equals("other_messages") &&
                !stores[i].equals("friends") &&
                !stores[i].equals("contacts")) {
                try {
                    RecordStore.deleteRecordStore(stores[i]);
                }
                catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }  
            }
        }

        // An identity supplied only by the application properties is persisted once, so later
        // starts can detect a change of account.
        if (ident != null && ident.length() > 0 && !recordIds.containsKey("ident")) {
            saveRecord(new Label((byte) 12, "ident", null, ident), "settings");
        }
            
        // Keep executing as long as this thread is running
        while (Thread.currentThread().equals(workerThread) && running) {
            // request stays null when the wait ends because running was cleared, so nothing is
            // loaded on shutdown.
            Envelope request = null;
            try {
                // The lock is held only to read pendingRequest, so other threads can keep queueing
                // while a page loads.
                synchronized (this) {
                    while (pendingRequest == null && running) {
                        // Wait until another thread needs to execute stuff
                        wait();
                    }
                
                    // Images still pending for the previous page are dropped before the next
                    // request is loaded.
                    ImageCache.clearPending();
                    // The request is read but not cleared here; the finally block decides whether
                    // the slot can be emptied.
                    request = pendingRequest;
                }
                // Load it without holding the lock, so that other threads can queue the next request
                if (request != null) {
                    // Called on the worker thread, so loadRequest fetches the page inline instead
                    // of queueing it again.
                    loadRequest(request);
                }
            }
            catch (Exception ex) {
            }
            finally {
                // Let other threads run
                Thread.yield();
                // The slot is cleared only if it still holds the request just loaded. One queued
                // during the load survives for the next pass.
                synchronized (this) {
                    // Keep a request queued while this one loaded
                    if (pendingRequest == request) {
                        pendingRequest = null;
                    }
                }
            }
        }
    }	


    public static FormScreen fetchPage(Envelope r) {
        // Actually get the URL or cached page
        FormScreen page = null;
    
        try {
            String url = r.text;
            // Handle a request for image viewing
        
            if (url.length() > 1 && url.charAt(0)=='\u00ac') {
                // Everything after the prefix is the image address. A missing image gives a text
                // page instead of an error page.
                Image image = Http.loadImage(url.substring(1));
                Item[] items = new Item[1];
            
                if (image == null) {
                    items[0] = new Label2("The image could not be found.");
                }
                else {
                    items[0] = new GraphicItem(image,1,0);
                }
            
                page = new FormScreen(r.channel,url,"Image",
                                      true,null,items);
            }
            else {
                // Only sticky requests, such as those from goBack, may be answered from the cache.
                if (r.sticky) {
                    // Look up the history
                    page = findCachedPage(r);
                }
                
                if (page == null) {
                    // If caching was unsuccessful, get the page from the server
                    try {
                        page = Http.sendRequest(r);
                    }
                    catch (IOException ex) {
                        // Messages that Http.isErrorMessage accepts are passed on for display. Any
                        // other IOException becomes the generic "*Page loading failed." message.
                        if (Http.isErrorMessage(ex.getMessage())) {
                            throw ex;
                        }
                        else {
                            throw new IOException("*Page loading failed.");
                        }
                    }
                    // Add the page to the cache
                    if (page != null && !page.showBack) {
                        // Pages with showBack set are not cached, so they are always fetched
                        // again.
                        cachePage(r,page);
                    }
                    else if (page == null && !loggedIn) {
                        // A null page before login means the connection never produced a page, so
                        // setup help is shown instead.
                        page = buildErrorPage(r,
                                              new IOException("*Nearly there! To connect to Nuvolink you need an internet connection on your phone. This may be different from your WAP connection."));
                    }
                }
            }
        }
        catch (InterruptedIOException ex) {
            // Before login, an interruption shows setup help. After login it is a user cancel, and
            // null leaves the current page on screen.
            if (!loggedIn) {
                page = buildErrorPage(r,
                                      new IOException("*Nearly there! To connect to Nuvolink you need an internet connection on your phone. This may be different from your WAP connection."));
            }
            else {
                // Cancelled
                page = null;
            }
        }
        catch (Exception ex) {
            // Send the error message to the user and wait for another page
            page = buildErrorPage(pendingRequest,ex);
        }
    
        // Show the page or form
        return page;
    }

    /**
     * Displays a page on the canvas. It first frees images held by the outgoing page, unless that
     * page has showBack set. It then commits any staged place and logo, assigns the page's tab if
     * it has none, and rebuilds the menu for that tab.
     */
    public static void showPage(FormScreen page) {
        FormScreen cp = MainCanvas.currentPage;

        // Clear memory before displaying anything
        if (cp != null && !cp.showBack) {
            // Only graphics with a name drop their image, and camera items lose both preview and
            // snapshot.
            for (int i=cp.size()-1; i>-1; --i) {
                switch (cp.getItem(i).type) {
                case 5:
                    GraphicItem item = (GraphicItem) cp.getItem(i);
                    if (item.name != null) {
                        item.setImage(null);
                    }
                    break;
                case 23:
                    // Blank out images and save RAM
                    CameraItem snap = (CameraItem) cp.getItem(i);
                    snap.previewImage = null;
                    snap.snapshot = null;
                    break;
                }
            }
        }

        // Now show the new page
    
        if (page.tabId == 0) {
            // A tabId of 0 means unassigned; the registry classifies the page, and the result
            // picks the close command below.
            page.tabId = ConversationRegistry.kindOf(page);
        }

        // Switch channels if necessary
        if (pendingPlace != null) {
            // This is where a place staged by switchPlace becomes current, at the moment its first
            // page appears.
            currentPlace = pendingPlace;
            pendingPlace = null;
        }
    
        // Display the channel logo if present
        if (nextLogo != null) {
            logo = nextLogo;
            nextLogo = null;
        }

        // The commands below are added afterwards. addCommand has no effect for a command already
        // present on the canvas.
        MainCanvas.showScreen(page);
    
        // Set up menu commands according to the context
        mainCanvas.addCommand(helpCommand);
        if (page.hasCommandButton()) {
            mainCanvas.addCommand(backCommand);
        }
        // Compact pages get only Help, Back, Lock Keys and Exit, without Home, Options, History or
        // a close command.
        if (!page.compact) {
            if (loggedIn) {
                mainCanvas.addCommand(homeCommand);
            }
            // Tab -6 is the root tab used for client-built pages. Tabs -5 to -1 each get their own
            // close command, and any other tab is treated as a conversation.
            switch (page.tabId) {
            case -6:
                if (loggedIn) {
                    mainCanvas.addCommand(optionsCommand);
                }
                ConversationRegistry registry = ConversationRegistry.find(-6);
                // History is offered on the root tab only when that registry holds more than two
                // requests.
                if (registry != null && registry.history.size() > 2) {
                    mainCanvas.addCommand(historyCommand);    
                }
                break;
            case -5:
                mainCanvas.addCommand(closeScoreCommand);
                break;
            case -4:
                mainCanvas.addCommand(closeMessagingCommand);
                break;
            case -3:
                mainCanvas.addCommand(closeSpaceCommand);
                break;
            case -2:
                mainCanvas.addCommand(closeChatroomsCommand);
                break;
            case -1:
                mainCanvas.addCommand(closeChatCommand);
                break;
            default:
                mainCanvas.addCommand(closeConversationCommand);
                break;
            }
        }
        mainCanvas.addCommand(lockKeysCommand);
        mainCanvas.addCommand(exitCommand);
        // Showing a page ends the cancellable state that queueRequest started.
        MainCanvas.setCancelMode(false);
        show(mainCanvas);
    }

    /**
     * Handles '^' requests on the device. Returns true when the request is finished and false when
     * loadRequest should send it on. Pages built here are shown on the root tab after switching to
     * rootPlace.
     */
    private boolean handleSpecialRequest(Envelope r) {
        // Handle a request that should be executed on the client side
        String url = r.text;
        boolean handled = false;
    
        // Page built on the client, if any
        FormScreen cp = null;
    
        if (url != null) {
            // A place staged by an earlier switchPlace is committed at once, because pages built
            // here bypass fetchPage.
            if (pendingPlace != null) {
                currentPlace = pendingPlace;
                pendingPlace = null;
            }
            
            // Login is prepared only on the worker. On the UI thread nothing changes, handled
            // stays false, and loadRequest queues the request. The worker's pass then rewrites the
            // same Envelope and returns false, so it is sent to the server.
            if (url.equals("^login")) {
                // Add the login parameters
                if (isWorkerThread()) {
                    // Each form entry is a one-letter name with a value from the application
                    // properties or system properties. Optional ones are added only when their
                    // property exists.
                    Vector loginForm = new Vector();
                    
                    // Version number
                    loginForm.addElement(Label.createSimple("v",getAppProperty("MIDlet-Version")));
                    
                    // Application name
                    loginForm.addElement(Label.createSimple("h",getAppProperty("RMA-name")));
                    
                    // Previously stored identity, or the download source and group
                    if (ident != null && !ident.equals("")) {
                        loginForm.addElement(Label.createSimple("i",ident));
                    }
                    else {
                        loginForm.addElement(Label.createSimple("s",getAppProperty("RMA-source")));
                        loginForm.addElement(Label.createSimple("g",getAppProperty("RMA-group")));
                    }
                    
                    // Download ID (if any)
                    if (getAppProperty("RMA-download") != null) {
                        loginForm.addElement(Label.createSimple("d",getAppProperty("RMA-download")));
                    }
                    
                    // Platform (if Getjar)
                    if ("getjar".equals(getAppProperty("RMA-source"))) {
                        if (System.getProperty("microedition.platform")!=null) {
                            loginForm.addElement(Label.createSimple("p", System.getProperty("microedition.platform")));
                        }
                    }
                    
                    // SMSC (if present)
                    if (System.getProperty("wireless.messaging.sms.smsc")!=null) {
                        loginForm.addElement(Label.createSimple("n", System.getProperty("wireless.messaging.sms.smsc")));
                    }
                    
                    // IMEI (if present)
                    if (System.getProperty("com.nokia.mid.imei")!=null) {
                        loginForm.addElement(Label.createSimple("e", System.getProperty("com.nokia.mid.imei")));
                    }
                    else if (System.getProperty("com.nokia.IMEI")!=null) {
                        loginForm.addElement(Label.createSimple("e", System.getProperty("com.nokia.IMEI")));
                    }
                    else if (System.getProperty("phone.imei")!=null) {
                        loginForm.addElement(Label.createSimple("e", System.getProperty("phone.imei")));
                    }
                    
                    // IMSI (if present)
                    if (System.getProperty("IMSI")!=null) {
                        loginForm.addElement(Label.createSimple("m", System.getProperty("IMSI")));
                    }
                    
                    // The request is rewritten in place, as non-sticky "login" carrying the form
                    // lines, so the server always sees a fresh login.
                    r.text = "login";
                    r.sticky = false;

                    r.lines = new Item[loginForm.size()];
                    
                    loginForm.copyInto(r.lines);
                }
            }
            else if (url.equals("^history")) {
                // Get the last 10 things the user's visited and write a quick menu
                Stack historyStack = ConversationRegistry.current().history;
                // At most 10 entries are listed, newest first, under a heading. For example, 14
                // stored requests give 11 items.
                int max = historyStack.size();
                if (max > 10) { max = 10; }
    
                Item[] historyItems = new Item[max+1];
                historyItems[0] = new Label2("History",true,1);
    
                int i = historyStack.size() - 1;
    
                try {
                    for (int j=1; j<=max; ++j) {
                        Envelope e = (Envelope) historyStack.elementAt(i--);
                        // Button j links to "`j", which performLink turns into goBack(j).
                        historyItems[j] = new ButtonItem(e.title,"`"+j);
                    }
                }
                catch (Exception err) {}
            
                // Show the list of history items allowing the user to choose one
                cp = new FormScreen("root","^history","History",true,null,historyItems,true);
                // The History page is not cached: it is built here each time and shown through the
                // cp block below.
                handled = true;
            }
            else if (url.equals("^exit")) {
                handled = true;
                exitApp();
            }
            else if (url.equals("^about")) {
                // Show basic version info
                String version = getAppProperty("MIDlet-Version");
                // The JAR size is shown in whole kilobytes using integer division, so 153600 bytes
                // shows as 150.
                String size = Integer.toString(Integer.parseInt(getAppProperty("MIDlet-Jar-Size")) / 1024);
                String res = new StringBuffer()
                .append(Integer.toString(MainCanvas.screenWidth))
                .append('x')
                .append(Integer.toString(MainCanvas.screenHeight))
                .toString();
            
                // handled stays false in this branch, but the cp block below sets it once the page
                // is shown.
                StringBuffer out = new StringBuffer(120);
                out.append("© 2007 Nuvolink\n");
                out.append("Version: "+version+"");
                out.append(' '); out.append('(');
                out.append(getAppProperty("RMA-name"));
                out.append(')'); out.append('\n');
                out.append("Size: "+size+" KB"); out.append('\n');
                out.append("Screen: "+res+"");
                if (getAppProperty("RMA-dev") != null) {
                    out.append('\n');
                    out.append("Dev Version: ");
                    out.append(getAppProperty("RMA-dev"));
                }
                if (getAppProperty("RMA-demo") != null) {
                    out.append('\n');
                    out.append("Demo Version: ");
                    out.append(getAppProperty("RMA-demo"));
                    out.append('\n');
                    out.append("User Ident: ");
                    out.append(ident);
                }
                Item[] aboutItems = new Item[1];
                aboutItems[0] = new Label2(out.toString());
                cp = new FormScreen("root","ABOUT","About Nuvolink",true,null,aboutItems);
            }
            else if (url.startsWith("^platform_request")) {
                // Offer to continue or retry after opening an external link
                Item[] buttons = new Item[3];
                // "Continue" uses defaultLink's "`1", so it steps back past this notice.
                buttons[0] = new ButtonItem("Click here to continue",4,
                                            null,defaultLink.actionName,1,true);
                buttons[1] = new Label2("Help? Were you were trying to follow a link to an external place and nothing happened? On some phones you may need to close Nuvolink. Please click Retry then close Nuvolink.");
                // Retry holds the URL taken after the prefix, so it repeats the external request
                // from performLink.
                buttons[2] = new ButtonItem("Retry",4,null,
                                            url.substring("^platform_request".length()),3,false);
                cp = new FormScreen("root",url,"External link selected",true,null,buttons);
            }
            else if (url.startsWith("^socketclosed")) {
                // This page is shown after performLink closed the chat socket. Re-Connect routes
                // back here as "^reconnectsocket".
                Item[] buttons = new Item[4];
                buttons[0] = new Label2("We closed the live Nuvolink connection while you visited an external place. Please re-connect.");
                buttons[1] = new ButtonItem("Re-Connect",4,null,"^reconnectsocket",1,true);
                buttons[2] = new Label2("Help? Were you were trying to follow a link to an external place and nothing happened? On some phones you may need to close Nuvolink. Please click Retry then close Nuvolink.");
                buttons[3] = new ButtonItem("Retry",4,null,
                                            url.substring("^socketclosed".length()),3,false);
                cp = new FormScreen("root",url,"Live connection closed",true,null,buttons);
            }
            else if (url.equals("^reconnectsocket")) {
                // The reconnect starts only if the socket is down and no session is running, then
                // goes back one page.
                if (!ChatController.isConnected() && !ChatController.sessionRunning) {
                    ChatController.startAction("reconnect");
                }
                goBack(1);
                handled = true;
            }
            else if (url.startsWith("^spam_")) {
                MainCanvas.showHint("Unfortunately, you phone does not allow us to load your phone contacts."
                                    ,null);
                handled = true;
            }
        }
    
        // Every client-built page is shown in rootPlace on the root tab (-6) and recorded in the
        // registry, so it takes part in the history like a server page.
        if (cp != null) {
            if (currentPlace != rootPlace) {
                try {
                    switchPlace(rootPlace);
                }
                catch (IOException ignore) {}
            }
        
            cp.tabId = -6;
        
            r.title = cp.subtitle;
            // The subtitle becomes the request title, which is the label the History list shows
            // for this entry.
            ConversationRegistry.record(r,cp);
        
            showPage(cp);
            handled = true;
        }
    
        return handled;
    }

    /**
     * Builds an error page in the current place with screen id "ERROR". It holds a heading and the
     * message, an optional help link, and a button to "`0", which goBack(0) turns into a
     * non-sticky reload of the top history request.
     */
    public static FormScreen buildErrorPage(Envelope r, Exception ex) {
        // Builds a screen saying certain information couldn't be loaded
        Vector l = new Vector();
    
        l.addElement(new Label2("Connection Problem",true,1));
        // A message that Http.isErrorMessage accepts loses its first character, for example "*Page
        // loading failed." shows as "Page loading failed.". Any other message is replaced by a
        // generic sentence.
        String errMsg = (Http.isErrorMessage(ex.getMessage())
                         ? ex.getMessage().substring(1)
                         : "The requested page could not be loaded.");
        l.addElement(new Label2(errMsg));
    
        // Add a help button if not just trying to reconnect
        if (!loggedIn || !ChatController.keepTrying) {
            // The help link is omitted only when logged in while the chat controller is still
            // retrying.
            l.addElement(new ButtonItem("Click here for help connecting",
                                        4,null,
                                        "http://www.nuvolink.example/wap/help.jsp?ident="+ident,
                                        3,true));
            l.addElement(new SeparatorItem(false));
        }
    
        // Add commands to retry or go back, where appropriate
        l.addElement(new ButtonItem((r != null?"Retry":"Back"),
                                    4,null,
                                    "`0",
                                    1,true));
        // Before login, when category 1 exists, the text service item is added so the messaging
        // folder can still be reached.
        if (!loggedIn && Category.find(1) != null) {
            l.addElement(ChatController.textService);
        }
    
        Item[] items = new Item[l.size()];
        l.copyInto(items);
    
        return new FormScreen(currentPlace.name,"ERROR","Error",true,null,items);
    }

    /**
     * The phone vibrates for 500 milliseconds.
     */
    public static void vibrate() {
        // Make the phone vibrate for half a second
        display.vibrate(500);
    }

    /**
     * Applies one name/value setting to the running app. persist decides whether "time" and
     * "pingSpeed" are written to the settings store; "ident" is always written. A null name or
     * value, or any exception, leaves everything unchanged.
     */
    public static void applySetting(String name, String value, boolean persist) {
        // Update special settings on disk and in dynamic variables
        try {
            if (name != null && value != null) {
                // The session id is stored as a cookie string, so "abc" becomes "JSESSIONID=abc;".
                if (name.equals("sid")) {
                    // Check for session ID setting
                    Http.sessionCookie = "JSESSIONID="+value+';';
                }
                else if (name.equals("l")) {
                    // Any value except "0" marks the user as logged in.
                    loggedIn = !value.equals("0");
                }
                else if (name.equals("ident")) {
                    // Identity: store persistently and update our variable
                    ident = value;
                    // The ident is always saved, whatever persist says, so it survives restarts
                    // and loadRecords can detect a change of account.
                    saveRecord(new Label((byte) 12, name,
                                         null, value), "settings");
                }
                else if (name.equals("i")) {
                    // Clear the history
                    clearHistory();
                } 
                else if (name.equals("time")) {
                    // Without chat the value is parked in pendingTime; resetAccount clears it.
                    try {
                        if (chatEnabled) {
                            ChatController.setSenderName(value);
                        }
                        else {
                            pendingTime = value;
                        }
                    }
                    catch (Exception err) {}
                
                    if (persist) {
                        saveRecord(new Label((byte) 12, name,
                                             null, value), "settings");
                    }
                }
                else if (name.equals("chatport")) {
                    // Port for connecting to the chat server
                    int port = 0;
                    // A value that is not a number, or a port of zero or less, leaves the chat
                    // address alone and shows a hint. For example, "5222" is set, while "x" or "0"
                    // shows the hint.
                    try {
                        port = Integer.parseInt(value);
                    }
                    catch (NumberFormatException ex) {}
    
                    // The original string, not the parsed number, is passed on as the server
                    // address.
                    if (port > 0) {
                        ChatController.setServerAddress(value);
                    }
                    else {
                        MainCanvas.showHint("Messaging services are currently unavailable. Please try again later.",null);
                    }
                }
                else if (name.equals("opensocket")) {
                    // Open a connection to the chat server
                    ChatController.startAction("login");
                }
                else if (name.equals("closesocket")) {
                    ChatController.disconnect();
                }
                else if (name.equals("resetsocket")) {
                    // Reconnect the chat server
                    ChatController.disconnect();
                    ChatController.startAction("login");
                }
                else if (name.equals("pingSpeed")) {
                    // Time between pings in milliseconds
                    try {
                        // A non-numeric value throws here, and the catch leaves the old interval
                        // in place.
                        pingInterval = Integer.parseInt(value);
                        if (persist) {
                            saveRecord(new Label((byte) 12, name,
                                                 null, value), "settings");
                            // After a persisted change, an empty send prompts the outbox to act on
                            // the new interval.
                            Outbox.send(null);
                        }
                    }
                    catch (Exception err) {}
                }
                else if (name.equals("synctext")) {
                    ChatController.requestSync(true);
                }
                else if (name.equals("resettext")) {
                    // "resettext" wipes all local account data through resetAccount.
                    resetAccount();
                }
                else if (name.equals("send_as_sms")) {
                    ChatController.smsEnabled = !value.equals("0");
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Loads an image from the given JAR resource path.
     */
    public static Image loadImage(String url) {
        Image image = null;

        try {         
            image = Image.createImage(url);
        }
        catch (Exception ex) {
        }

        // Returns null when the resource is missing or unreadable, and callers test for null
        // rather than catching exceptions.
        return image;
    }
}
