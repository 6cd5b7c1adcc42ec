/*
 * Draws a set of image buttons on one canvas and follows a single press through the AWT mouse
 * callbacks. The buttons array ends at the first entry whose width is 0, so every scan stops
 * there, and a no-argument JButton serves as that end marker. mouseDown finds the button under the
 * cursor, marks it pressed and reports btnpressed. mouseDrag switches its pressed look as the
 * cursor leaves and comes back. mouseUp clears the press, and only a release over the same enabled
 * button reports btnreleased.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

class CtrlCanvas extends Canvas {

        JButton[] buttons;

        /**
         * Holds the tracked button's index plus one, so that 0 can mean no press in progress; for
         * example, button 2 is stored as 3.
         */
        int tracebutton;

        ChessBrd notification;

        public boolean mouseExit(Event evt, int x, int y) {
                // Only the pressed look is cancelled here. tracebutton stays set, so dragging back
                // in re-presses the button and a later mouseUp can still report it.
                if (tracebutton != 0) {
                        if (buttons[tracebutton - 1].pressed) {
                                buttons[tracebutton - 1].pressed = false;
                                repaintbutton(buttons[tracebutton - 1]);
                        }
                        return true;
                }
                return false;
        }

        public void paint(Graphics g) {
                bounds();
                // The array must end with a zero-width entry, or this scan runs past its last
                // button.
                for (int i = 0; buttons[i].width > 0; i++) {
                        buttons[i].DrawButton(g, this);
                }
        }

        public boolean mouseUp(Event evt, int x, int y) {
                if (tracebutton != 0) {
                        if (buttons[tracebutton - 1].pressed) {
                                buttons[tracebutton - 1].pressed = false;
                                repaintbutton(buttons[tracebutton - 1]);
                        }
                        // tracebutton is cleared before the hit test, so tracking ends whether or
                        // not the release lands on the button. OnButton is false for a disabled
                        // button, so releasing over one reports nothing.
                        int b = tracebutton - 1;
                        tracebutton = 0;
                        if (buttons[b].OnButton(x, y)) {
                                notification.btnreleased(b, true);
                        }
                }
                return true;
        }

        CtrlCanvas(JButton[] btns, ChessBrd nfy, Dimension size) {
                buttons = btns;
                notification = nfy;
                resize(size);
        }

        void repaintbutton(JButton jb) {
                repaint(jb.x, jb.y, jb.width, jb.height);
        }

        public boolean mouseDown(Event evt, int x, int y) {
                // Any press left over from an earlier event is cleared before a new one starts.
                if (tracebutton != 0) {
                        if (buttons[tracebutton - 1].pressed) {
                                buttons[tracebutton - 1].pressed = false;
                                repaintbutton(buttons[tracebutton - 1]);
                        }
                        tracebutton = 0;
                }
                int b = 0;
                // Stops at the first enabled button that contains the point. If none is hit, b
                // ends on the zero-width end marker and the test below skips the press.
                while (buttons[b].width > 0) {
                        if (buttons[b].OnButton(x, y)) {
                                break;
                        }
                        b++;
                }
                if (buttons[b].width > 0) {
                        buttons[b].pressed = true;
                        repaintbutton(buttons[b]);
                        tracebutton = b + 1;
                        notification.btnpressed(b);
                }
                return true;
        }

        /**
         * Repaints only when the state really changes, and returns whether it did.
         */
        public boolean enableButton(int b, boolean en) {
                if (buttons[b].enable != en) {
                        buttons[b].enable = en;
                        repaintbutton(buttons[b]);
                        return true;
                }
                return false;
        }

        public boolean mouseDrag(Event evt, int x, int y) {
                if (tracebutton != 0) {
                        // Keeps the pressed image in step with whether the cursor is over the
                        // tracked button, repainting only when that changes.
                        boolean on = buttons[tracebutton - 1].OnButton(x, y);
                        if (on && !buttons[tracebutton - 1].pressed) {
                                buttons[tracebutton - 1].pressed = true;
                                repaintbutton(buttons[tracebutton - 1]);
                        } else if (!on && buttons[tracebutton - 1].pressed) {
                                buttons[tracebutton - 1].pressed = false;
                                repaintbutton(buttons[tracebutton - 1]);
                        }
                        return true;
                }
                return false;
        }

}
