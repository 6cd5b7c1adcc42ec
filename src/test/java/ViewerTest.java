/*
 * Drives the chess viewer applet end to end: each test writes or picks a page, opens it through
 * AppletHost, and then feeds the applet AWT events directly (item events on the lists, key
 * presses, mouse presses on the control canvas and on the board) before reading its state back
 * through public fields and, for private view fields, reflection. Loading and updating run on the
 * applet's loader thread, so the helpers poll for a status text, a ply or focus with bounded
 * sleeps instead of expecting a result at once. The @After hook stops the applet and disposes its
 * window whenever a test opened one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The viewer's jobs, with ChessBrd started by the AppletHost stand-in as the README starts it. */
public class ViewerTest {

    /**
     * Each test gets a fresh folder, so pages written by page() never see another test's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppletHost host;
    private ChessBrd applet;

    @After
    public void close() {
        if (host != null) {
            applet.mystop();
            host.frame.dispose();
        }
    }

    private void open(String page) throws Exception {
        // AppletHost.open returns after init and start, so the games may still be loading when
        // this returns.
        host = AppletHost.open(page);
        applet = (ChessBrd) host.applet;
    }

    /** A page in a fresh folder, with the art and the given files copied from web/. */
    private Path page(String gamefile, String params, String... copies) throws Exception {
        // AppletHost takes the page's folder as both document and code base, so the gamefile name
        // and the copied art resolve inside this folder.
        Path dir = folder.getRoot().toPath();
        for (String name : copies) {
            Files.copy(Paths.get("web", name), dir.resolve(name));
        }
        // Only the first applet tag and its param tags matter to AppletHost; any extra params are
        // spliced in as raw HTML.
        Files.write(dir.resolve("index.html"), ("<applet code=ChessBrd.class width=640 height=370>"
                + "<param name=gamefile value=" + gamefile + ">" + params + "</applet>").getBytes());
        return dir;
    }

    private static <T extends Component> T find(Container in, Class<T> type, String label) {
        for (Component c : in.getComponents()) {
            // A non-null label is compared as a Checkbox label, so callers pass null for any other
            // type; the search is depth-first and returns the first match.
            if (type.isInstance(c) && (label == null || label.equals(((Checkbox) c).getLabel()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Checkbox checkbox(String label) {
        return find(applet, Checkbox.class, label);
    }

    private String status() {
        // The first Label in the component tree is taken as the status line.
        return find(applet, Label.class, null).getText();
    }

    private void awaitStatus(String expected) throws Exception {
        // Polls for up to 200 × 50 ms = 10 s before the join below.
        for (int i = 0; i < 200 && !expected.equals(status()); i++) {
            Thread.sleep(50);
        }
        // The status is shown before the loader swaps in the new list, so wait for the loader to end.
        Thread loader = applet.TgvLd;
        if (loader != null) {
            loader.join(10000);
        }
        assertEquals(expected, status());
    }

    private static Object field(Object of, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses.
        Field field = of.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    /** What the board view shows, ranks 8 to 1. */
    private String board() throws Exception {
        return JavaGameTest.board((char[]) field(applet.BrdView, "brd"));
    }

    private static void mouse(Component c, int id, int x, int y) {
        // A plain button-1 event with no modifiers and a click count of 1, handed to the component
        // by dispatchEvent on the test thread rather than through the event queue.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private void pad(int id, int button) {
        // Presses five pixels inside the button's top-left corner on the control canvas.
        mouse(applet.ctrlcanvas, id, applet.buttons[button].x + 5, applet.buttons[button].y + 5);
    }

    private void click(int button) {
        pad(MouseEvent.MOUSE_PRESSED, button);
        pad(MouseEvent.MOUSE_RELEASED, button);
    }

    private static void select(List list, int row) {
        // A programmatic List.select fires no ItemEvent, so one is dispatched here to run the
        // list's item handling.
        list.select(row);
        list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, row, ItemEvent.SELECTED));
    }

    private static void key(Component c, int code, char ch) {
        // Only KEY_PRESSED is sent; no typed or released event follows.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch));
    }

    private void startSample() throws Exception {
        open("web/index.html");
        awaitStatus("All 3 games loaded (1:-1)");
    }

    @Test
    public void startsFromThePageAndListsTheGames() throws Exception {
        startSample();
        assertEquals(Arrays.asList("Sample Tournament", "Round 1", "  Alpha - Bravo  1-0",
                "  Charlie - Delta  1/2-1/2", "Round 2", "  Echo - Foxtrot  0-1"), Arrays.asList(applet.gmlst.getItems()));
        // gamescount counts every row, the tournament and round headings included, not only the
        // three games.
        assertEquals(6, applet.gamescount);
        assertEquals(102, applet.gmlst.getWidth());
        assertEquals(new java.awt.Rectangle(112, 7, 320, 320), applet.BrdView.getBounds());
        assertEquals(new java.awt.Rectangle(437, 338, 198, 26), applet.ctrlcanvas.getBounds());
    }

    @Test
    public void selectingAGameShowsItsMovesClocksResultAndFinalPosition() throws Exception {
        startSample();
        // Row 2 is Alpha - Bravo, whose moves and clocks JavaGameTest also reads from
        // web/game.tgv.
        select(applet.gmlst, 2);
        assertEquals(Arrays.asList("     ", "  1. e4      d5     ", "  2. e5      f5     ", "  3. exf6ep  Nc6    ",
                "  4. fxg7    Qd6    ", "  5. gxh8Q   Bd7    ", "  6. Nf3     0-0-0  ", "  7. Be2     e5     ",
                "  8. 0-0     e4     ", "  9. Ne1    ", "  (1:02.05)(0:25.30)", "     1-0"),
                Arrays.asList(applet.mvlst.getItems()));
        // Row 0 is the start and row r holds plies 2r - 1 and 2r, so ply 17, where a freshly
        // selected game stands, sits on row (17 + 1) / 2 = 9.
        assertEquals(9, applet.mvlst.getSelectedIndex());
        assertEquals("..kr.bnQ/pppb...p/..nq..../...p..../....p.../......../PPPPBPPP/RNBQNRK.", board());
        select(applet.gmlst, 5);
        assertEquals(Arrays.asList("     ", "  1. f3      e5     ", "  2. g4      Qh4#   ", "     0-1"),
                Arrays.asList(applet.mvlst.getItems()));
    }

    private static void awaitFocus(Component c) throws Exception {
        for (int i = 0; i < 100 && !c.isFocusOwner(); i++) {
            Thread.sleep(20);
        }
        assertTrue(c.isFocusOwner());
    }

    @Test
    public void moveListRowsArrowKeysAndTabStepAndHandFocus() throws Exception {
        startSample();
        select(applet.gmlst, 2);
        // Checkbox.setState fires no ItemEvent, so the applet must take the new state from the box
        // itself; with animation off each step lands at once and movenum needs no wait.
        checkbox("Animation").setState(false);
        select(applet.mvlst, 3);
        // Selecting row 3 goes to the end of that row, ply 6 after black's third move.
        assertEquals(6, applet.game.movenum());
        applet.mvlst.requestFocus();
        awaitFocus(applet.mvlst);
        key(applet.mvlst, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        assertEquals(7, applet.game.movenum());
        // Right steps one ply to 7, which sits on row (7 + 1) / 2 = 4.
        assertEquals(4, applet.mvlst.getSelectedIndex());
        key(applet.mvlst, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        key(applet.mvlst, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        assertEquals(5, applet.game.movenum());
        // Two steps left give ply 5, on row 3.
        assertEquals(3, applet.mvlst.getSelectedIndex());
        // Tab passes focus from the move list to the game list and back again.
        key(applet.mvlst, KeyEvent.VK_TAB, '\t');
        awaitFocus(applet.gmlst);
        key(applet.gmlst, KeyEvent.VK_TAB, '\t');
        awaitFocus(applet.mvlst);
    }

    private void awaitMove(int ply) throws Exception {
        for (int i = 0; i < 200 && applet.game.movenum() != ply; i++) {
            Thread.sleep(10);
        }
        assertEquals(ply, applet.game.movenum());
    }

    @Test
    public void controlPadStepsAndRepeatsWhileHeld() throws Exception {
        startSample();
        select(applet.gmlst, 2);
        checkbox("Animation").setState(false);
        click(applet.btstart);
        // btstart goes to ply 0 and the view shows the start position.
        assertEquals(0, applet.game.movenum());
        assertEquals("rnbqkbnr/pppppppp/......../......../......../......../PPPPPPPP/RNBQKBNR", board());
        click(applet.btright);
        assertEquals(1, applet.game.movenum());
        assertEquals(1, applet.mvlst.getSelectedIndex());
        // A pad step also hands focus to the move list.
        awaitFocus(applet.mvlst);
        click(applet.btend);
        assertEquals(17, applet.game.movenum());
        click(applet.btleft);
        assertEquals(16, applet.game.movenum());
        // Holding left repeats the step: from 16 the ply has reached 14 while the button is held
        // and reads 13 after the release; right does the same upward from 13.
        pad(MouseEvent.MOUSE_PRESSED, applet.btleft);
        awaitMove(14);
        pad(MouseEvent.MOUSE_RELEASED, applet.btleft);
        assertEquals(13, applet.game.movenum());
        pad(MouseEvent.MOUSE_PRESSED, applet.btright);
        awaitMove(15);
        pad(MouseEvent.MOUSE_RELEASED, applet.btright);
        assertEquals(16, applet.game.movenum());
        // The repeat timer ticks for a go that comes before its thread waits, and for a go of 0 ms.
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        // Timed has one method, so a lambda serves as the callback and counts the ticks.
        Timer timer = new Timer(t -> ticks.incrementAndGet());
        for (int interval : new int[] {20, 0}) {
            int before = ticks.get();
            timer.go(interval);
            // After each go the test waits up to 1 s for the count to move and then expects
            // exactly one more tick.
            for (int i = 0; i < 100 && ticks.get() == before; i++) {
                Thread.sleep(10);
            }
            assertEquals(before + 1, ticks.get());
        }
    }

    @Test
    public void animationSlidesThePieceWhenOnAndPlacesItAtOnceWhenOff() throws Exception {
        startSample();
        select(applet.gmlst, 2);
        click(applet.btstart);
        String start = board();
        // With animation on, the step starts a slide: tracing is set and the view's board still
        // shows the old position until the slide ends.
        click(applet.btright);
        assertTrue((Boolean) field(applet.BrdView, "tracing"));
        assertEquals(start, board());
        // A click on the board while the piece slides is no drag, so the move still lands.
        mouse(applet.BrdView, MouseEvent.MOUSE_PRESSED, 20, 20);
        mouse(applet.BrdView, MouseEvent.MOUSE_DRAGGED, 25, 25);
        mouse(applet.BrdView, MouseEvent.MOUSE_RELEASED, 25, 25);
        // waitAnimated returns once the slide is over; the sprite then rests at e4's corner, (4 ×
        // 40, (8 - 4) × 40) = (160, 160) on the 320-pixel board of 40-pixel squares.
        applet.BrdView.waitAnimated();
        assertEquals(new java.awt.Point(160, 160), sprite());
        assertEquals("rnbqkbnr/pppppppp/......../......../....P.../......../PPPP.PPP/RNBQKBNR", board());
        checkbox("Animation").setState(false);
        // With animation off the move lands before click returns, so tracing is already false.
        click(applet.btright);
        assertFalse((Boolean) field(applet.BrdView, "tracing"));
        assertEquals("rnbqkbnr/ppp.pppp/......../...p..../....P.../......../PPPP.PPP/RNBQKBNR", board());
        // An Animate that comes before the animator's thread waits still slides the piece.
        checkbox("Animation").setState(true);
        // The view's animator is private, so reflection puts an Animator in its place whose thread
        // is started only after the click has asked for the slide.
        Field animator = BrdView.class.getDeclaredField("animator");
        animator.setAccessible(true);
        Animator late = new Animator(applet.BrdView);
        animator.set(applet.BrdView, late);
        click(applet.btright);
        late.start();
        // Waits up to 2 s for the slide to end; the board then shows white's pawn on e5, ply 3.
        for (int i = 0; i < 200 && (Boolean) field(applet.BrdView, "tracing"); i++) {
            Thread.sleep(10);
        }
        assertEquals("rnbqkbnr/ppp.pppp/......../...pP.../......../......../PPPP.PPP/RNBQKBNR", board());
    }

    private java.awt.Point sprite() throws Exception {
        // trcx and trcy are the sprite's pixel position as these tests read it.
        return new java.awt.Point((Integer) field(applet.BrdView, "trcx"), (Integer) field(applet.BrdView, "trcy"));
    }

    @Test
    public void draggingAPieceMovesItsSpriteAndReleaseReturnsItToItsSquare() throws Exception {
        startSample();
        select(applet.gmlst, 2);
        click(applet.btstart);
        String start = board();
        // Pixel (180, 260) is file 180 / 40 = 4 and row 260 / 40 = 6 from the top, so the press
        // picks up the e2 pawn whose square starts at (160, 240).
        mouse(applet.BrdView, MouseEvent.MOUSE_PRESSED, 180, 260);
        assertTrue((Boolean) field(applet.BrdView, "tracing"));
        assertEquals(new java.awt.Point(160, 240), sprite());
        // The sprite follows the mouse by the drag's offset: (185 - 180, 170 - 260) takes it from
        // (160, 240) to (165, 150).
        mouse(applet.BrdView, MouseEvent.MOUSE_DRAGGED, 185, 170);
        assertEquals(new java.awt.Point(165, 150), sprite());
        // Release ends the drag without a move, so the sprite returns to e2's corner and the board
        // is unchanged.
        mouse(applet.BrdView, MouseEvent.MOUSE_RELEASED, 185, 170);
        assertFalse((Boolean) field(applet.BrdView, "tracing"));
        assertEquals(new java.awt.Point(160, 240), sprite());
        assertEquals(start, board());
        // Pixel (180, 180) is e4, empty at the start, so there is nothing to pick up and tracing
        // stays off.
        mouse(applet.BrdView, MouseEvent.MOUSE_PRESSED, 180, 180);
        assertFalse((Boolean) field(applet.BrdView, "tracing"));
        // A refresh during a drag puts the piece back and redraws the whole board.
        mouse(applet.BrdView, MouseEvent.MOUSE_PRESSED, 180, 260);
        applet.BrdView.refresh();
        assertFalse((Boolean) field(applet.BrdView, "tracing"));
        assertEquals(start, board());
    }

    /** A .tgi index with the given update count naming game file number, its bytes summing to 0. */
    private static void index(Path file, int count, int number) throws Exception {
        // The count is stored low byte first over three bytes, followed by the file number and a
        // checksum byte.
        byte[] b = {'T', 'g', 'v', (byte) count, (byte) (count >> 8), (byte) (count >> 16), (byte) number, 0};
        int sum = 0;
        for (byte x : b) {
            sum += x;
        }
        // b[7] makes the signed byte sum 0 modulo 256: for count 3 and number 7 the other bytes
        // sum to 84 + 103 + 118 + 3 + 7 = 315, and (byte) -315 is -59, so the total is 256.
        b[7] = (byte) -sum;
        Files.write(file, b);
    }

    private void awaitUpdateEnabled() throws Exception {
        // The live tests click btabout to update; this waits up to 2 s for that button to be
        // enabled and asserts nothing itself.
        for (int i = 0; i < 100 && !applet.buttons[applet.btabout].enable; i++) {
            Thread.sleep(20);
        }
    }

    /** Opens a page on live.tgi whose index, with the given update count, names live007.tgv, the sample game file. */
    private Path openLive(String params, int count) throws Exception {
        // Only the art is copied; the game file goes in under the name the index points to, and
        // the page's gamefile is the index.
        Path dir = page("live.tgi", params, "strip.gif", "pieces.gif");
        Files.copy(Paths.get("web/game.tgv"), dir.resolve("live007.tgv"));
        index(dir.resolve("live.tgi"), count, 7);
        open(dir.resolve("index.html").toString());
        return dir;
    }

    @Test
    public void liveModeLoadsTheIndexedFileAndUpdateReloadsAndMarksChangedGames() throws Exception {
        Path dir = openLive("", 0x10205);
        // 0x10205 is 65536 + 512 + 5 = 66053, the count the status shows after the colon; the
        // number before it rises by one with each load or update.
        awaitStatus("All 3 games loaded (1:66053)");
        assertTrue(checkbox("Auto Update").getState());
        // With no updatesec param the interval is 300 seconds.
        assertEquals(300, applet.UpdateTimeSec);
        awaitUpdateEnabled();
        // The index has not changed, so the update finds nothing new.
        click(applet.btabout);
        awaitStatus("All games are uptodate (2:66053)");
        byte[] changed = Files.readAllBytes(dir.resolve("live007.tgv"));
        changed[0x74] = 0x40; // Charlie - Delta now ends 1-0
        Files.write(dir.resolve("live008.tgv"), changed);
        // The index now counts one more and names live008.tgv, so the next update loads it and
        // marks the changed game with ">".
        index(dir.resolve("live.tgi"), 0x10206, 8);
        awaitUpdateEnabled();
        click(applet.btabout);
        awaitStatus("All 3 games updated (3:66054)");
        assertEquals(Arrays.asList("Sample Tournament", "Round 1", "  Alpha - Bravo  1-0",
                "> Charlie - Delta  1-0", "Round 2", "  Echo - Foxtrot  0-1"), Arrays.asList(applet.gmlst.getItems()));
        // An update with fewer rows than the selected one, then a later update, both load.
        select(applet.gmlst, 5);
        changed[4] = 1;
        Files.write(dir.resolve("live009.tgv"), changed);
        index(dir.resolve("live.tgi"), 0x10207, 9);
        awaitUpdateEnabled();
        click(applet.btabout);
        awaitStatus("All 1 games updated (4:66055)");
        // The count keeps rising while the file number goes back to 8, and all three games load
        // again.
        index(dir.resolve("live.tgi"), 0x10208, 8);
        awaitUpdateEnabled();
        click(applet.btabout);
        awaitStatus("All 3 games updated (5:66056)");
    }

    @Test
    public void autoUpdateReadsTheIndexAgainAfterAtLeastFiveSeconds() throws Exception {
        // An updatesec of 2 is below the five-second floor, so UpdateTimeSec comes out as 5 and
        // the second status arrives with no click, within awaitStatus's 10 s.
        openLive("<param name=updatesec value=2>", 3);
        awaitStatus("All 3 games loaded (1:3)");
        assertEquals(5, applet.UpdateTimeSec);
        awaitStatus("All games are uptodate (2:3)");
    }

    @Test
    public void errorPathsReportMissingArtMissingOrCutOffGameFilesAndABadIndex() throws Exception {
        // strip.gif is left out, so ErrorString is already set when open returns.
        Path dir = page("game.tgv", "", "pieces.gif", "game.tgv");
        open(dir.resolve("index.html").toString());
        assertEquals("Error loading strip.gif", applet.ErrorString);
        // What the window shows on screen, so the host's first paint must already see the error.
        java.awt.Robot robot = new java.awt.Robot();
        boolean red = false;
        // Captures the applet's area of the screen up to 40 times, looking for any pixel of pure
        // red.
        for (int i = 0; i < 40 && !red; i++) {
            robot.waitForIdle();
            Thread.sleep(50);
            java.awt.image.BufferedImage image = robot.createScreenCapture(
                    new java.awt.Rectangle(applet.getLocationOnScreen(), applet.getSize()));
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    red |= image.getRGB(x, y) == java.awt.Color.red.getRGB();
                }
            }
        }
        assertTrue(red);
        // The first window is closed here because each open below replaces host and applet.
        close();
        Files.copy(Paths.get("web/strip.gif"), dir.resolve("strip.gif"));
        // cut.tgv keeps only the first two bytes of the game file, and bad.tgi's checksum byte of
        // 0 leaves its sum at 84 + 103 + 118 + 1 + 7 = 313, which is not 0 modulo 256.
        Files.write(dir.resolve("cut.tgv"), Arrays.copyOf(Files.readAllBytes(dir.resolve("game.tgv")), 2));
        Files.write(dir.resolve("bad.tgi"), new byte[] {'T', 'g', 'v', 1, 0, 0, 7, 0});
        String[][] cases = {{"none.tgv", "Error opening gamefile"}, {"cut.tgv", "Error loading game"},
                {"bad.tgi", "Error reading index file"}};
        for (String[] c : cases) {
            // page() with no copies only rewrites index.html in the same folder, so each case uses
            // the art and files already there.
            open(page(c[0], "").resolve("index.html").toString());
            awaitStatus(c[1]);
            close();
        }
        // Each case is already closed, so clearing host stops the @After hook from stopping and
        // disposing a second time.
        host = null;
    }
}
