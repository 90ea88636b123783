/*
 * MicroEmulator 2.0.4's own J2SE device with one mend to the host, given with --device. Its
 * EventDispatcher.put() reads the paint event waiting to be drawn twice while the event thread
 * clears it, under another lock, once it draws: between the two reads the thread that asked for a
 * repaint gets a NullPointerException (the app's worker then loses the page it was showing, and
 * the phone stays on "Logging In"). That repaint is queued again, as put() does when none waits.
 */
package org.microemu.device.j2se;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class J2SEDeviceWithRepaintFix extends J2SEDevice {

    private final UIFactory ui;

    public J2SEDeviceWithRepaintFix() {
        final UIFactory j2se = super.getUIFactory();
        ui = new UIFactory() {
            public EventDispatcher createEventDispatcher(Display display) {
                EventDispatcher dispatcher = new EventDispatcher() {
                    public void put(Event event) {
                        try {
                            super.put(event);
                        } catch (NullPointerException drawnMeanwhile) {
                            // This retries only once, so a second NullPointerException goes up to
                            // the thread that asked for the repaint.
                            super.put(event);
                        }
                    }
                };
                Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
                thread.setDaemon(true);
                thread.start();
                return dispatcher;
            }

            public AlertUI createAlertUI(Alert alert) {
                return j2se.createAlertUI(alert);
            }

            public CanvasUI createCanvasUI(Canvas canvas) {
                return j2se.createCanvasUI(canvas);
            }

            public CommandUI createCommandUI(Command command) {
                return j2se.createCommandUI(command);
            }

            public FormUI createFormUI(Form form) {
                return j2se.createFormUI(form);
            }

            public ListUI createListUI(List list) {
                return j2se.createListUI(list);
            }

            public TextBoxUI createTextBoxUI(TextBox textBox) {
                return j2se.createTextBoxUI(textBox);
            }
        };
    }

    public UIFactory getUIFactory() {
        return ui;
    }
}
