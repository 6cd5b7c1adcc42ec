/*
 * Shows a list in 12-point Helvetica on light gray. The Tab key hands focus on through focustomv
 * instead of being handled by the list, and other keys return false so default handling keeps
 * them.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.List;

class GList extends List {

        ChessBrd notification;

        boolean tabbable() {
                return true;
        }

        public GList(ChessBrd nfy) {
                notification = nfy;
                // Tab reaches keyDown only when AWT does not take it for focus traversal.
                setFocusTraversalKeysEnabled(false);
                setFont(new Font("Helvetica", Font.PLAIN, 12));
                setBackground(Color.lightGray);
        }

        public boolean keyDown(Event evt, int key) {
                if (key == 9) {
                        notification.focustomv();
                        return true;
                } else {
                        return false;
                }
        }

}
