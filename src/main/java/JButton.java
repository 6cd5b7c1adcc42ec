/*
 * Renders each button state into offscreen images once, in the constructor, and then only draws
 * the image that matches pressed and enable. The image constructor cuts one square glyph out of a
 * horizontal strip. The text constructor centres a label and also makes a greyed disabled image.
 * The no-argument constructor gives a zero-width entry that CtrlCanvas uses as the end marker of
 * its button array; a zero width also makes OnButton false for every point.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

class JButton {

    /**
     * Gives the position inside the owning canvas and the size in pixels; a width of 0 marks the
     * end of a button list.
     */
    public int x, y, width, height;

    public boolean pressed;

    public boolean enable = true;

    private Image imgup, imgdown, imgdisabled;

    private static Color lgray = new Color(221, 221, 221),
            dgray = new Color(119, 119, 119), gray = new Color(204, 204, 204);

    /**
     * Draws a two-pixel bevel. With type false, white is on the top and left edges and black on
     * the bottom and right, for a raised look; type true swaps the colours for a sunken one.
     */
    void DrawButtonRect(Graphics g, int x, int y, int width, int height, boolean type) {
        // white
        g.setColor(type ? Color.white : Color.black);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x, y + height - 1, x + width - 2, y + height - 1);
        // black
        g.setColor(type ? Color.black : Color.white);
        g.drawLine(x, y, x + width - 2, y);
        g.drawLine(x, y + 1, x, y + height - 2);
        // gray
        g.setColor(type ? lgray : dgray);
        g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
        g.drawLine(x + 1, y + height - 2, x + width - 3, y + height - 2);
        // dark gray
        g.setColor(type ? dgray : lgray);
        g.drawLine(x + 1, y + 1, x + width - 3, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + height - 3);
    }

    public boolean OnButton(int x, int y) {
        // The bounds are half-open, so a button at x 10 with width 20 covers x 10 to 29. A
        // disabled button never reports a hit.
        if (enable && x >= this.x && x < this.x + width && y >= this.y && y < this.y + height) {
            return true;
        } else {
            return false;
        }
    }

    JButton() {
        width = 0;
        height = 0;
    }

    JButton(int tx, int ty, int twidth, int theight, Image img, int idx, Applet appl) {
        x = tx;
        y = ty;
        width = twidth;
        height = theight;
        // The strip is read as square cells as tall as the image, so cell idx starts at idx times
        // the height; with a 20-pixel strip, idx 3 starts at x 60.
        int bmheight = img.getHeight(appl);
        int bmwidth = bmheight;
        int xpos = (twidth - bmwidth) / 2;
        int ypos = (theight - bmheight) / 2;
        // button
        imgup = appl.createImage(twidth, theight);
        Graphics g = imgup.getGraphics();
        DrawButtonRect(g, 0, 0, twidth, theight, false);
        g.setColor(Color.lightGray);
        g.fillRect(2, 2, width - 4, height - 4);
        g = g.create();
        // Clipping to one cell and shifting the strip left by idx cells leaves only that glyph
        // visible, centred at xpos and ypos. imgdisabled stays null here, so DrawButton uses the
        // up or down image even when the button is disabled.
        g.clipRect(xpos, ypos, bmwidth, bmheight);
        g.drawImage(img, xpos - idx * bmwidth, ypos, appl);
        imgdown = appl.createImage(twidth, theight);
        g = imgdown.getGraphics();
        DrawButtonRect(g, 0, 0, twidth, theight, true);
        g.setColor(Color.lightGray);
        g.fillRect(2, 2, width - 4, height - 4);
        g = g.create();
        // The down image moves the glyph one pixel right and down to look pushed in.
        g.clipRect(xpos + 1, ypos + 1, bmwidth, bmheight);
        g.drawImage(img, xpos - idx * bmwidth + 1, ypos + 1, appl);
        g.dispose();
    }

    JButton(int tx, int ty, int twidth, int theight, String txt, Applet appl) {
        int pos = 0, bm = 0;
        FontMetrics fm;
        Font font = new Font("Helvetica", Font.PLAIN, 12);
        x = tx;
        y = ty;
        width = twidth;
        height = theight;
        imgup = appl.createImage(width, height);
        Graphics g = imgup.getGraphics();
        DrawButtonRect(g, 0, 0, width, height, false);
        g.setColor(Color.lightGray);
        g.fillRect(2, 2, width - 4, height - 4);
        if (txt != null) {
            // write text
            g.setFont(font);
            fm = g.getFontMetrics();
            // The text is centred across the width. bm first estimates the ascent as the font size
            // minus the descent, then moves down by half the height left over; for a 20-pixel
            // button, size 12 and descent 3, bm is 9 + 5 = 14.
            pos = (width - fm.stringWidth(txt)) / 2;
            bm = font.getSize() - fm.getDescent();
            bm += (height - bm) / 2;
            g.setColor(Color.black);
            g.drawString(txt, pos, bm);
        }
        // disabled image
        imgdisabled = appl.createImage(width, height);
        g = imgdisabled.getGraphics();
        DrawButtonRect(g, 0, 0, width, height, false);
        g.setColor(Color.lightGray);
        g.fillRect(2, 2, width - 4, height - 4);
        if (txt != null) {
            g.setFont(font);
            g.setColor(dgray);
            g.drawString(txt, pos, bm);
        }
        // button down
        imgdown = appl.createImage(width, height);
        g = imgdown.getGraphics();
        DrawButtonRect(g, 0, 0, width, height, true);
        g.setColor(Color.lightGray);
        g.fillRect(2, 2, width - 4, height - 4);
        if (txt != null) {
            g.setFont(font);
            g.setColor(Color.black);
            // The pressed label moves one pixel right and down, matching the sunken bevel.
            g.drawString(txt, pos + 1, bm + 1);
        }
    }

    public void DrawButton(Graphics g, Component comp) {
        Image img;
        // Buttons built from an image have no disabled image, so they fall through to the up or
        // down image.
        if (!enable && imgdisabled != null)
            img = imgdisabled;
        else
            img = pressed ? imgdown : imgup;
        g.drawImage(img, x, y, comp);
    }

}
