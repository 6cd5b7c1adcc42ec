/*
 * Checks that JavaGame turns TGV game data into moves, player names, clocks and a final position,
 * using the sample file in web/ and small byte streams built by hand. Each stream goes to loadgame
 * and the results are read back as text: texts joins the move strings, and board renders a
 * position so two positions compare as one string, with position reading JavaGame's private pos
 * array by reflection. The sample file must first be taken past its header and strings with
 * readheader, a four-byte skip and readstring, in that order, before loadgame reads from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class JavaGameTest {

    /** The position as ranks 8 to 1, white's pieces (+8) in capitals and empty squares as dots. */
    static String board(char[] pos) {
        StringBuilder s = new StringBuilder();
        // Ranks run from 7 down to 0 because square 0 is a1, so rank 8 is printed first, as in the
        // expected strings.
        for (int rank = 7; rank >= 0; rank--) {
            for (int file = 0; file < 8; file++) {
                char pc = pos[rank * 8 + file];
                // The low three bits pick the letter and bit 8 marks white: code 12 gives 12 & 7 =
                // 4, which is 'r', and with bit 8 set it prints as 'R'.
                char letter = " pnbrqk".charAt(pc & 7);
                s.append(pc == 0 ? '.' : (pc & 8) != 0 ? Character.toUpperCase(letter) : letter);
            }
            s.append(rank > 0 ? "/" : "");
        }
        return s.toString();
    }

    static String position(JavaGame game) throws Exception {
        // getDeclaredField finds pos only if JavaGame itself declares it, and setAccessible lets
        // the private field be read.
        Field pos = JavaGame.class.getDeclaredField("pos");
        pos.setAccessible(true);
        return board((char[]) pos.get(game));
    }

    static String texts(JavaGame game) {
        StringBuilder s = new StringBuilder();
        // maxmove bounds the loop, so every loaded move is listed whichever ply the game stands
        // on.
        for (int i = 0; i < game.maxmove(); i++) {
            s.append(game.movetostring(game.getmove(i)).trim()).append(' ');
        }
        return s.toString().trim();
    }

    /** A move in the file's three bytes: flags, from square, to square with the promotion bits. */
    static void move(ByteArrayOutputStream out, int flags, int from, int to) {
        out.write(flags);
        out.write(from);
        out.write(to);
    }

    @Test
    public void loadsTheSampleGameToItsFinalPosition() throws Exception {
        try (InputStream in = new FileInputStream("web/game.tgv")) {
            assertEquals(4, JavaGame.readheader(in));
            // The header check gives 4 for the sample file, and the four bytes after it are
            // skipped unread.
            in.skip(4);
            // Strings are read and dropped until readstring returns zero or less, which leaves the
            // stream where loadgame reads.
            while (JavaGame.readstring(in, new StringBuffer()) > 0) {
            }
            JavaGame game = new JavaGame(null);
            game.loadgame(in);
            assertEquals("Alpha - Bravo  1-0", game.name(false));
            // movenum 17 equals the 17 move texts below, so a loaded game stands at its last move.
            assertEquals(17, game.movenum());
            assertEquals("e4 d5 e5 f5 exf6ep Nc6 fxg7 Qd6 gxh8Q Bd7 Nf3 0-0-0 Be2 e5 0-0 e4 Ne1", texts(game));
            assertEquals("..kr.bnQ/pppb...p/..nq..../...p..../....p.../......../PPPPBPPP/RNBQNRK.",
                    position(game));
            assertEquals("(1:02.05)", game.secondstostring(game.wseconds));
            assertEquals("(0:25.30)", game.secondstostring(game.bseconds));
        }
    }

    @Test
    public void refusesAStreamThatIsNotTgv() {
        try {
            JavaGame.readheader(new ByteArrayInputStream("GIF89a".getBytes()));
            fail("a GIF header was taken for a game file");
        } catch (Exception e) {
            assertEquals("Not a valid TGV file", e.getMessage());
        }
    }

    @Test
    public void playsBlacksEnPassantCastlingAndPromotion() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 'W', 0, 'B', 0, 0, 3, 16, (byte) 0x80, 1 });
        // Squares count from a1 = 0 along each rank, so 15 is h2 and 23 is h3 (2 × 8 + 7).
        move(out, 5, 15, 23);            // h3
        move(out, 5, 52, 36);            // e5
        move(out, 5, 23, 31);            // h4
        move(out, 5, 36, 28);            // e4
        move(out, 5, 11, 27);            // d4
        move(out, 6 | 8 | 64, 28, 19);   // exd3ep
        move(out, 128, 6, 21);           // N1f3
        move(out, 5 | 8 | 64, 19, 10);   // dxc2
        move(out, 0, 1, 18);             // Nc3
        move(out, 0, 62, 45);            // Nf6
        move(out, 5, 12, 20);            // e3
        move(out, 1, 61, 52);            // Be7
        move(out, 1, 5, 19);             // Bd3
        move(out, 4 | 64, 60, 62);       // 0-0
        move(out, 4 | 64, 4, 6);         // 0-0
        // The to byte 3 is d1 with both promotion bits clear, so prompces[0] turns the pawn into a
        // knight, the lower-case n on d1.
        move(out, 7 | 8 | 64 | 16, 10, 3); // cxd1N+
        JavaGame game = new JavaGame(null);
        game.loadgame(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("W - B  0-1", game.name(false));
        assertEquals("h3 e5 h4 e4 d4 exd3ep N1f3 dxc2 Nc3 Nf6 e3 Be7 Bd3 0-0 0-0 cxd1N+", texts(game));
        assertEquals("rnbq.rk./ppppbppp/.....n../......../.......P/..NBPN../PP...PP./R.Bn.RK.",
                position(game));
    }

    @Test
    public void readsEmptyNamesAsQuestionMarksAndSkipsUnknownHeaderBytes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // As 'W', 0, 'B', 0 above gives "W - B", the two leading zero bytes here are two empty
        // names, which name() shows as "?"; round() must come out as 2 and the single e4 move must
        // still load after the rest.
        out.write(new byte[] { 0, 0, 5, 1, 0, 2, 99, 99 });
        move(out, 5, 12, 28);
        JavaGame game = new JavaGame(null);
        game.loadgame(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("? - ?  *", game.name(false));
        assertEquals(2, game.round());
        assertEquals("e4", texts(game));
    }
}
