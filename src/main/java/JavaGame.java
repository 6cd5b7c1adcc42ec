/*
 * Holds one game read from a TGV stream (names, result, round, clock times and packed moves) and
 * replays it on a 64-square board array. pos is always rebuilt by applying moves in order from the
 * start position spos through domove, because a move keeps no undo data; stepping back therefore
 * replays from the start. curmove counts the moves applied, and the navigation methods push the
 * board to the BrdView. movetostring turns a packed move into a seven-character text for the list
 * filled by setbrdandlistbox.
 */
import java.awt.List;
import java.io.InputStream;

class JavaGame implements Constants {

    /**
     * Counts the moves applied to pos, which is also the index of the next move to play.
     */
    private int curmove;
    private int minmove, maxmove;
    private int result;
    private int round;
    public int wseconds, bseconds;
    public boolean changed;
    private BrdView brdcanvas;
    private String wname, bname;
    private int[] moves;
    private char[] spos; // Startposition
    private char[] pos;

    /**
     * The first two zero-terminated strings are the names, and an empty string becomes "?".
     */
    public void loadgame(InputStream in) throws Exception {
        int c;
        changed = false;
        StringBuffer ms = new StringBuffer(256);
        if (readstring(in, ms) > 0) {
            wname = ms.toString();
        } else {
            wname = "?";
        }
        ms = new StringBuffer(256);
        if ((c = readstring(in, ms)) > 0) {
            bname = ms.toString();
        } else {
            bname = "?";
        }
        // Skips further strings up to the first empty one. If the black name was empty, c is
        // already 0 and nothing is skipped.
        while (c > 0) {
            ms = new StringBuffer(256);
            c = readstring(in, ms);
        }
        // This byte gives the length of the header block that follows.
        c = in.read();
        maxmove = result = 0;
        if (c > 0) {
            maxmove = in.read();
            result = in.read();
            // Bit 0 of the flag byte adds 256 to the move count, so a low byte of 10 with the bit
            // set gives 266 moves.
            if ((result & 1) != 0)
                maxmove += 256;
        }
        round = 0;
        if (c > 2) {
            round = in.read();
        }
        int a = 3;
        wseconds = bseconds = 0;
        if ((result & 2) != 0) {
            wseconds = in.read();
            // Each clock is a 16-bit count of seconds, low byte first.
            wseconds |= in.read() << 8;
            bseconds = in.read();
            bseconds |= in.read() << 8;
            a += 4;
        }
        // a counts the header bytes already read: three basic ones plus four for the clocks. Any
        // bytes left before c are skipped, so unknown fields do not shift the move data.
        while (a < c) {
            a++;
            in.read();
        }
        // Only the top two bits remain; they index StringResult.
        result >>= 6;
        minmove = 0;
        spos = new char[64];
        System.arraycopy(defboard, 0, spos, 0, defboard.length);
        // One extra slot holds 0 after the last move, and setbrdandlistbox and curmove() rely on
        // it as the end marker.
        moves = new int[maxmove + 1];
        for (int i = 0; i < maxmove; i++) {
            // Each move takes three bytes. The first goes into bits 16 to 23 as flags, the second
            // into bits 0 to 7 as the from square, and the third into bits 8 to 15 as the to
            // square, with promotion in its top two bits.
            moves[i] = in.read() << 16;
            moves[i] |= in.read();
            moves[i] |= in.read() << 8;
        }
        moves[maxmove] = 0;
        pos = new char[64];
        System.arraycopy(spos, 0, pos, 0, spos.length);
        curmove = 0;
        // Replays the whole game, so after loading, pos shows the final position and curmove
        // equals maxmove.
        while (domove()) {
        }
    }

    /**
     * Returns the byte after the three signature bytes; any other start of the stream throws.
     */
    public static int readheader(InputStream in) throws Exception {
        char c1, c2, c3;
        c1 = (char) in.read();
        c2 = (char) in.read();
        c3 = (char) in.read();
        if (c1 == 'T' && c2 == 'G' && c3 == 'V')
            return in.read();
        throw new Exception("Not a valid TGV file");
    }

    /**
     * After setname, bname is null and only the single name is returned. ind adds a two-character
     * prefix, "> " when changed is set.
     */
    public String name(boolean ind) {
        if (bname == null)
            return wname;
        String s = "";
        if (ind) {
            s = changed ? "> " : "  ";
        }
        return s + wname + " - " + bname + "  " + StringResult[result & 3];
    }

    public int maxmove() {
        return maxmove;
    }

    public int getmove(int idx) {
        return moves[idx];
    }

    /**
     * Reads the from square from bits 0 to 5 and the to square from bits 8 to 13. Special cases
     * change other squares before the plain move, and the method returns false once the last move
     * is applied, so while (domove()) stops with every move played.
     */
    public boolean domove() {
        int j, m, p;
        if (curmove >= maxmove)
            return false;
        m = moves[curmove];
        p = m & 63;
        j = (m >> 8) & 63;
        // die (weißen) Bauern
        if (pos[p] == 9) {
            // A diagonal pawn step ((j - p) & 7 is nonzero) onto an empty square is an en passant
            // capture, so the pawn one rank below the target is removed; from 36 to 43 clears 35.
            if (pos[j] == 0 && (j - p & 7) != 0)
                pos[j - 8] = 0;
        }
        // die (schwarzen) Bauern
        else if (pos[p] == 1) {
            // This is the same check in the other direction; from 27 to 18 clears 26.
            if (pos[j] == 0 && (p - j & 7) != 0)
                pos[j + 8] = 0;
        }
        // die weißen Rochaden
        else if (pos[p] == 14 && p == 4) {
            // Moving from 4 to 6 also puts the rook code on 5 and empties 7; moving to 2 fills 3
            // and empties 0.
            if (j == 6) {
                pos[5] = 12;
                pos[7] = 0;
            }
            if (j == 2) {
                pos[3] = 12;
                pos[0] = 0;
            }
        }
        // die schwarzen Rochaden
        else if (pos[p] == 6 && p == 60) {
            if (j == 62) {
                pos[61] = 4;
                pos[63] = 0;
            }
            if (j == 58) {
                pos[59] = 4;
                pos[56] = 0;
            }
        }
        pos[j] = pos[p];
        pos[p] = 0;
        // irgendwelche Bauernumwandlungen
        if (pos[j] == 9 && p > 47) {
            pos[j] = (char) (prompces[(m >> 14) & 3] | 8);
        } else if (pos[j] == 1 && p < 16) {
            pos[j] = (char) prompces[(m >> 14) & 3];
        }
        curmove++;
        if (curmove >= maxmove)
            return false;
        return true;
    }

    /**
     * Steps one move, redraws without animating and returns whether moves remain.
     */
    public boolean showmove() {
        if (curmove >= maxmove)
            return false;
        domove();
        brdcanvas.newbrd(pos);
        brdcanvas.animend();
        if (curmove >= maxmove)
            return false;
        return true;
    }

    public void movetostart() {
        System.arraycopy(spos, 0, pos, 0, spos.length);
        curmove = 0;
        brdcanvas.newbrd(pos);
    }

    /**
     * m1 is the flag byte. Its low three bits choose the piece letter (0 to 4 print N, B, R, Q, K;
     * 6 adds "ep"; 7 adds a promotion letter). Bits 64 and 128 add the from file and rank, bit 8
     * adds "x", and bits 16 and 32 choose the suffix. For example, flags 1|8 with target 27 give
     * "Bxd4".
     */
    public String movetostring(int m) {
        char[] buffer = { 'N', 'B', 'R', 'Q', 'K', '0', '-', 'x', '+', ' ', '#', ' ', '$', ' ', 'e', 'p', };
        char[] out = new char[16];
        char j, m1 = (char) (m >> 16);
        int anz = 0;
        j = (char) (m1 & 7);
        // Flags with low bits 4 and bit 64 or 128 set stand for castling; bit 128 writes the long
        // form "0-0-0".
        if (j != 4 || (m1 & 192) == 0) {
            // nicht Rochade
            if (j <= 4)
                out[anz++] = buffer[j];
            if ((m1 & 64) != 0) {
                // Feld-Buchstabe
                out[anz++] = (char) ((m & 7) + 'a');
            }
            if ((m1 & 128) != 0) {
                // Feld-Nummer
                out[anz++] = (char) (((m >> 3) & 7) + '1');
            }
            if ((m1 & 8) != 0) {
                // Schlagzug
                out[anz++] = buffer[7];
            }
            out[anz++] = (char) (((m >> 8) & 7) + 'a');
            out[anz++] = (char) (((m >> 11) & 7) + '1');
            if (j == 6) {
                // ep
                if (buffer[14] != ' ') {
                    out[anz++] = buffer[14];
                }
                if (buffer[15] != ' ') {
                    out[anz++] = buffer[15];
                }
            }
            if (j == 7) {
                // Bauern-Umwandlung
                out[anz++] = buffer[prompces[(m >> 14) & 3] - 2];
            }
        } else {
            // Rochade
            if ((m1 & 128) != 0) {
                if (buffer[5] != ' ') {
                    out[anz++] = buffer[5];
                }
                if (buffer[6] != ' ') {
                    out[anz++] = buffer[6];
                }
            }
            out[anz++] = buffer[5];
            out[anz++] = buffer[6];
            out[anz++] = buffer[5];
        }
        switch (m1 & 48) {
        case 16:
            if (buffer[8] != ' ') {
                out[anz++] = buffer[8];
            }
            if (buffer[9] != ' ') {
                out[anz++] = buffer[9];
            }
            break;
        case 32:
            if (buffer[12] != ' ') {
                out[anz++] = buffer[12];
            }
            if (buffer[13] != ' ') {
                out[anz++] = buffer[13];
            }
            break;
        case 48:
            if (buffer[10] != ' ') {
                out[anz++] = buffer[10];
            }
            if (buffer[11] != ' ') {
                out[anz++] = buffer[11];
            }
            break;
        }
        // Pads to seven characters and cuts anything longer, so the list columns line up.
        while (anz < 7) {
            out[anz++] = ' ';
        }
        out[anz] = 0;
        return new String(out).substring(0, 7);
    }

    /**
     * Formats seconds as (h:mm.ss); for example, 3725 gives "(1:02.05)".
     */
    String secondstostring(int i) {
        String j;
        int k;
        j = "(" + (i / (60 * 60)) + ":";
        k = i % (60 * 60);
        if (k < (10 * 60))
            j += "0";
        j += (k / 60) + ".";
        k %= 60;
        if (k < 10)
            j += "0";
        j += k + ")";
        return j;
    }

    public void setname(String name) {
        wname = name;
        bname = null;
    }

    /**
     * Even counts mean white to move, since the moves alternate starting with white.
     */
    public boolean whitetomove() {
        if ((curmove & 1) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the packed move about to be played; once all moves are played, this is the 0 end
     * marker.
     */
    public int curmove() {
        return moves[curmove];
    }

    /**
     * Rewinds to the start only when the target lies behind. A target beyond maxmove stops at the
     * last move.
     */
    public void movetomove(int n) {
        if (curmove > n) {
            System.arraycopy(spos, 0, pos, 0, spos.length);
            curmove = 0;
        }
        while (curmove < n && domove()) {
        }
        brdcanvas.newbrd(pos);
    }

    /**
     * Puts two moves on each line with the move number right-aligned: i below 18 adds a space for
     * one-digit numbers and below 198 another, so i = 0 gives "  1. ". The loop stops at the zero
     * end marker, and a final white move may stand alone.
     */
    void setbrdandlistbox(List list) {
        String s1 = new String();
        String s2;
        int i = 0, j, k;

        list.clear();
        s2 = "     ";
        list.addItem(s2);
        do {
            k = getmove(i);
            if (k != 0) {
                s2 = "";
                if (i < 18) {
                    s2 += " ";
                }
                if (i < 198) {
                    s2 += " ";
                }
                s2 += (i / 2) + 1;
                s2 += ". ";
                s1 = s2 + movetostring(k);
                i++;
            }
            j = getmove(i);
            if (j != 0) {
                s1 += " ";
                s1 += movetostring(j);
                i++;
            }
            if (k != 0) {
                list.addItem(s1);
            }
        } while (j != 0);
        // Clock and result lines are added only when the game has moves.
        if (maxmove() > 0) {
            if (wseconds > 0 || bseconds > 0) {
                s2 = "  ";
                s2 += secondstostring(wseconds);
                s2 += secondstostring(bseconds);
                list.addItem(s2);
            }
            s2 = "     ";
            s2 += StringResult[result & 3];
            list.addItem(s2);
        }
        brdcanvas.newbrd(pos);
    }

    /**
     * Goes back one move by replaying from spos up to curmove - 1.
     */
    public void moveback() {
        int i;
        if (curmove > minmove) {
            i = curmove - 1;
            System.arraycopy(spos, 0, pos, 0, spos.length);
            curmove = 0;
            while (curmove < i) {
                domove();
            }
            brdcanvas.newbrd(pos);
            brdcanvas.animend();
        }
    }

    public void movetoend() {
        while (domove()) {
        }
        brdcanvas.newbrd(pos);
    }

    /**
     * The result is compared only through the name string. Moves are compared from minmove onward.
     */
    public boolean equals(JavaGame g) {
        String s, t;
        if (g == null)
            return false;
        if (wseconds != g.wseconds)
            return false;
        if (bseconds != g.bseconds)
            return false;
        if (maxmove != g.maxmove())
            return false;
        if (round != g.round())
            return false;
        s = name(false);
        t = g.name(false);
        if (!s.equals(t))
            return false;
        for (int i = minmove; i < maxmove; i++) {
            if (moves[i] != g.getmove(i))
                return false;
        }
        return true;
    }

    /**
     * Returns the buffer's total length, so callers pass a fresh buffer and read 0 as an empty
     * string or end of stream.
     */
    public static int readstring(InputStream in, StringBuffer s) throws Exception {
        int c;
        // stops at the terminating zero byte or at the end of the stream
        while ((c = in.read()) != 0 && c >= 0) {
            s.append((char) c);
        }
        return s.length();
    }

    /**
     * Replays to just before the last move played, then animates that move from its target back to
     * its origin. pos[j] is whatever stood on the target before the move. curmove is left on the
     * undone move.
     */
    public void animatebackmove() {
        if (curmove > minmove) {
            int i = curmove - 1;
            System.arraycopy(spos, 0, pos, 0, spos.length);
            curmove = 0;
            while (curmove < i) {
                domove();
            }
            int m = moves[curmove];
            int p = m & 63;
            int j = (m >> 8) & 63;
            brdcanvas.Animate(j, p, pos[p], pos[j], pos);
        }
    }

    /**
     * Leaves a game with no moves; the array holds only the zero end marker.
     */
    public void emptygame() {
        minmove = curmove = maxmove = result = round = 0;
        changed = false;
        wname = bname = null;
        moves = new int[maxmove + 1];
        moves[0] = 0;
        spos = new char[64];
        System.arraycopy(defboard, 0, spos, 0, defboard.length);
        pos = new char[64];
        System.arraycopy(spos, 0, pos, 0, spos.length);
    }

    public int round() {
        return round;
    }

    public int movenum() {
        return curmove;
    }

    /**
     * moves[curmove] is read before the range check, which holds because the array has one extra
     * zero slot. The moving piece is saved first because domove empties square p.
     */
    public boolean animatemove() {
        int p, j, m = moves[curmove];
        p = m & 63;
        j = (m >> 8) & 63;
        if (curmove >= maxmove)
            return false;
        char spez = pos[p];
        domove();
        brdcanvas.Animate(p, j, spez, (char) 0, pos);
        return true;
    }

    public JavaGame(BrdView brdcanvas) {
        this.brdcanvas = brdcanvas;
    }

}
