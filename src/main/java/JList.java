/*
 * Shows a list in 14-point Courier on light gray that handles keys itself. Tab moves focus on
 * through focustogm, and the Right and Left arrow keys act like releasing the btright and btleft
 * buttons.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.List;

class JList extends List {

        ChessBrd notification;

        boolean tabbable() {
                return true;
        }

        public JList(ChessBrd nfy) {
                notification = nfy;
                // Tab reaches keyDown only when AWT does not take it for focus traversal.
                setFocusTraversalKeysEnabled(false);
                setFont(new Font("Courier", Font.PLAIN, 14));
                setBackground(Color.lightGray);
        }

        public boolean keyDown(Event evt, int key) {
                if (key == 9) {
                        notification.focustogm();
                        return true;
                } else if (key == Event.RIGHT) {
                        // The second argument is false here, whereas a mouse release in CtrlCanvas
                        // passes true.
                        notification.btnreleased(notification.btright, false);
                        return true;
                } else if (key == Event.LEFT) {
                        notification.btnreleased(notification.btleft, false);
                        return true;
                } else {
                        return false;
                }
        }

}
