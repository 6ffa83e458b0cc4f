/*
 * Launches the real Ultima3 in MicroEmulator's Headless host and checks its screens, settings,
 * suspend and resume end to end, plus GraphicsChip's skip rule on its own. Helpers find the
 * current Displayable and fire its commands by label, using reflection on Displayable's non-public
 * getCommands and getCommandListener. They then poll until the host has switched screens. Saved
 * games are checked by reading record 1 of their "s" + id store, which the GameBoy class writes as
 * the frame count followed by the pad bits. Statics live on from test to test, so start resets
 * them before each launch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real Ultima3 in MicroEmulator's Headless host and drives it through its screens and
 * commands as a user would.
 */
public class Ultima3Test {

    /** Ultima3's class can be loaded only once the host has a device. */
    private static boolean started = false;

    /**
     * Set by start; current, leave, act and the MIDletAccess calls all work through it.
     */
    private MIDlet midlet;

    /**
     * Starts Ultima3 as a fresh launch: the statics take their defaults and the record stores are
     * empty unless the file store keeps them from an earlier start.
     */
    private void start(boolean fileStore) throws Exception {
        // Reset on every start, since the last test leaves maxFrameSkip at 0.
        GraphicsChip.maxFrameSkip = 3;
        // On the first start Ultima3 is not touched, because loading its class before the host has
        // a device fails.
        if(started) {
            Ultima3.rotations = 0;
            Ultima3.lazyLoadingThreshold = 64;
            Ultima3.suspendCounter = 1;
            Ultima3.suspendIndex = new String[0];
        }
        started = true;
        // With "--rms file" the record stores outlive a launch, which the settings test needs.
        // "--appclassloader system" is meant to load the MIDlet through the test's own class
        // loader, so the Ultima3 and GraphicsChip statics the test reads and sets are the ones the
        // MIDlet uses.
        Headless.main(fileStore ? new String[] {"--rms", "file", "--appclassloader", "system", "Ultima3"}
                : new String[] {"--appclassloader", "system", "Ultima3"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Waits up to 100 × 20 ms = 2 s for the first screen.
        for(int i = 0; i < 100 && current() == null; i++) {
            Thread.sleep(20);
        }
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The host shows a new screen on its own thread: waits until it has left this one. */
    private void leave(Displayable d) throws Exception {
        // Stops once the screen changes, once the MIDlet has gone (its context becomes null after
        // Exit), or after 2 s. A command that keeps the same screen therefore costs 2 s rather
        // than failing.
        for(int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null && current() == d; i++) {
            Thread.sleep(20);
        }
    }

    private static Object call(Displayable d, String method) throws Exception {
        // Finds a method with no parameters that is declared on Displayable itself; setAccessible
        // lets the test call it although it is not public.
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /** Fires the command with this label on the current screen. */
    private void act(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(d, "getCommands");
        for(int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if(c.getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                leave(d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Selects the entry of the current list, as a pick on an implicit list does. */
    private void pick(String entry) throws Exception {
        List list = (List) current();
        // An entry that is not listed gives index -1, which setSelectedIndex rejects. The listener
        // of an implicit list reads the selected index.
        list.setSelectedIndex(entries(list).indexOf(entry), true);
        ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
        leave(list);
    }

    private static Vector entries(Displayable d) {
        List list = (List) d;
        Vector v = new Vector();
        for(int i = 0; i < list.size(); i++) {
            v.addElement(list.getString(i));
        }
        return v;
    }

    private static String text(Form form) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < form.size(); i++) {
            // Only StringItems count; ImageItems and TextFields add nothing.
            if(form.get(i) instanceof StringItem) {
                sb.append(((StringItem) form.get(i)).getText());
            }
        }
        return sb.toString();
    }

    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** The frame count and pad bits that a suspended game was saved with. */
    private static int[] savedState(String id) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("s" + id)));
        // The order follows the stub's writeState: frames first, then pad.
        return new int[] {in.readInt(), in.readInt()};
    }

    /** Paints the game screen and measures the white picture's width and height. */
    private static int[] pictureSize(GBCanvas canvas) throws Exception {
        // The pause lets the loop draw at least once, so screen is not null. The picture stays
        // white and the background is black, so counting white pixels along the centre row and
        // column gives the picture's width and height: 160 and 144 unturned.
        Thread.sleep(100);
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // A black corner shows the canvas is larger than the picture.
        assertEquals("background", 0, rgb[0] & 0xFFFFFF);
        int cx = w / 2;
        int cy = h / 2;
        int across = 0;
        int down = 0;
        for(int x = 0; x < w; x++) {
            if((rgb[cy * w + x] & 0xFFFFFF) == 0xFFFFFF) across++;
        }
        for(int y = 0; y < h; y++) {
            if((rgb[y * w + cx] & 0xFFFFFF) == 0xFFFFFF) down++;
        }
        return new int[] {across, down};
    }

    @Test
    public void startOpensTheCartridgeOnTheGameScreenTurnedByRotations() throws Exception {
        start(false);
        assertEquals("Loading Ultima3.gbc....", Ultima3.lastLog);
        GBCanvas canvas = (GBCanvas) current();
        assertArrayEquals(new int[] {160, 144}, pictureSize(canvas));
        // paint reads rotations every time, so one turn swaps the measured sizes without a
        // restart.
        Ultima3.rotations = 1;
        assertArrayEquals(new int[] {144, 160}, pictureSize(canvas));
    }

    @Test
    public void helpListsSevenTopicsEachWithItsPageAndReturnsToTheGame() throws Exception {
        start(false);
        Displayable game = current();
        act("Help");
        Vector topics = entries(current());
        assertEquals(7, topics.size());
        for(int i = 0; i < topics.size(); i++) {
            pick((String) topics.elementAt(i));
            Form page = (Form) current();
            assertEquals("Help: " + topics.elementAt(i), page.getTitle());
            assertTrue(page.get(0) instanceof ImageItem);
            // "Help Menu" leads back to the same topic list, and "Return" leads to the same game
            // canvas.
            act("Help Menu");
            assertEquals(topics, entries(current()));
        }
        act("Return");
        assertEquals(game, current());
    }

    @Test
    public void exitThenNewGameOpensTheListedCartridge() throws Exception {
        start(false);
        Displayable game = current();
        act("Exit");
        assertEquals("[New Game, Settings, Show log, Exit]", entries(current()).toString());
        pick("New Game");
        assertEquals("[Ultima3.gbc]", entries(current()).toString());
        pick("Ultima3.gbc");
        assertTrue(current() instanceof GBCanvas);
        // Picking the cartridge builds a new canvas rather than showing the old one.
        assertNotSame(game, current());
    }

    @Test
    public void aCartridgeWithNoResourceLogsTheError() throws Exception {
        start(false);
        act("Exit");
        pick("New Game");
        ((List) current()).append("Missing.gbc", null);
        pick("Missing.gbc");
        assertEquals("Log", current().getTitle());
        assertTrue(text((Form) current()).indexOf("newgame error:\n") >= 0);
        assertTrue(Ultima3.lastLog.indexOf("/Missing.gbc") >= 0);
    }

    @Test
    public void settingsAreClampedSavedAndReadAtTheNextStart() throws Exception {
        // Deletes MicroEmulator's store files so the first start finds no settings and no saved
        // games.
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
        File[] stores = suite.listFiles();
        for(int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        start(true);
        // Suspending here uses counter 1, which is why Resume Game appears in the menu after Save.
        act("Suspend");
        pick("Settings");
        Form form = (Form) current();
        String[] shown = {"3", "0", "64"};
        // At the next start these come back as 59, 1 and 20, so Save limits them before storing;
        // rotation 1 also turns the picture to 144 by 160.
        String[] typed = {"80", "5", "7"};
        for(int i = 0; i < 3; i++) {
            assertEquals(shown[i], ((TextField) form.get(i)).getString());
            ((TextField) form.get(i)).setString(typed[i]);
        }
        act("Save");
        assertEquals("[New Game, Resume Game, Settings, Show log, Exit]", entries(current()).toString());

        start(true);
        assertArrayEquals(new int[] {144, 160}, pictureSize((GBCanvas) current()));
        act("Exit");
        pick("Settings");
        form = (Form) current();
        shown = new String[] {"59", "1", "20"};
        for(int i = 0; i < 3; i++) {
            assertEquals(shown[i], ((TextField) form.get(i)).getString());
        }
        // The counter was read back as 2 because one game had been suspended before the restart.
        assertEquals(2, Ultima3.suspendCounter);
        act("Save");
        pick("Resume Game");
        assertEquals("[1:Ultima3.gbc]", entries(current()).toString());
        pick("1:Ultima3.gbc");
        assertTrue(current() instanceof GBCanvas);
    }

    @Test
    public void showLogAddsTheMemoryLineAndExitEndsTheMidlet() throws Exception {
        start(false);
        act("Exit");
        pick("Show log");
        assertTrue(Ultima3.lastLog.startsWith("free memory: "));
        assertTrue(text((Form) current()).endsWith(Ultima3.lastLog + "\n"));
        // A pause and resume, as for an incoming call, leave the screen as it was.
        String log = text((Form) current());
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(100);
        assertEquals(log, text((Form) current()));
        act("Return");
        pick("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game, plays it a moment with the key for this action held, and suspends it. */
    private void suspendHolding(int action) throws Exception {
        start(false);
        GBCanvas canvas = (GBCanvas) current();
        // getKeyCode returns a key that getGameAction maps back to this action, so padBit yields
        // the action's bit. The sleep lets frames run, so the saved frame count is above 0.
        canvas.keyPressed(canvas.getKeyCode(action));
        Thread.sleep(100);
        act("Suspend");
    }

    /** Suspends a game played with UP held, then a second one, and opens Resume Game. */
    private void suspendTwoGames() throws Exception {
        suspendHolding(Canvas.UP);
        pick("New Game");
        pick("Ultima3.gbc");
        act("Suspend");
        pick("Resume Game");
    }

    @Test
    public void suspendSavesTheStateAndListsTheGamesInOrder() throws Exception {
        suspendTwoGames();
        assertEquals("[1:Ultima3.gbc, 2:Ultima3.gbc]", entries(current()).toString());
        int[] state = savedState("1:Ultima3.gbc");
        assertTrue(state[0] > 0);
        // UP held through the suspend gives bit 4.
        assertEquals(4, state[1]);
    }

    @Test
    public void keysSetAndClearThePadBits() throws Exception {
        start(false);
        GBCanvas canvas = (GBCanvas) current();
        // UP is left out. After LEFT (2) and GAME_C (64) are released, 1|8|16|32|128 = 185
        // remains; FIRE supplies bit 16.
        int[] actions = {Canvas.RIGHT, Canvas.LEFT, Canvas.DOWN, Canvas.FIRE, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D};
        for(int i = 0; i < actions.length; i++) {
            canvas.keyPressed(canvas.getKeyCode(actions[i]));
        }
        canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
        canvas.keyReleased(canvas.getKeyCode(Canvas.GAME_C));
        act("Suspend");
        // The first suspend after a fresh start takes counter 1.
        assertEquals(1 | 8 | 16 | 32 | 128, savedState("1:Ultima3.gbc")[1]);
    }

    @Test
    public void resumeGoesOnFromTheSavedState() throws Exception {
        suspendHolding(Canvas.GAME_A);
        int[] saved = savedState("1:Ultima3.gbc");
        pick("Resume Game");
        pick("1:Ultima3.gbc");
        assertTrue(current() instanceof GBCanvas);
        act("Suspend");
        int[] again = savedState("2:Ultima3.gbc");
        // The resumed game starts from the saved frame count, so its count can only grow. Its pad
        // of 16 comes back through readState, since no key is pressed after resuming.
        assertTrue(again[0] >= saved[0]);
        assertEquals(16, again[1]);
    }

    @Test
    public void resumingAGameWithNoStoreLogsTheError() throws Exception {
        start(false);
        // This id has no store, so readRecord fails inside the GBCanvas constructor.
        Ultima3.suspendIndex = new String[] {"9:Ultima3.gbc"};
        act("Exit");
        pick("Resume Game");
        pick("9:Ultima3.gbc");
        assertEquals("Log", current().getTitle());
        assertTrue(text((Form) current()).indexOf("resumption error:\n") >= 0);
    }

    @Test
    public void duplicateCopiesTheRecordUnderTheNextCounter() throws Exception {
        suspendTwoGames();
        ((List) current()).setSelectedIndex(0, true);
        act("Duplicate");
        assertEquals("[1:Ultima3.gbc, 2:Ultima3.gbc, 3:Ultima3.gbc]", entries(current()).toString());
        assertArrayEquals(record("s1:Ultima3.gbc"), record("s3:Ultima3.gbc"));
        assertEquals(4, Ultima3.suspendCounter);
    }

    @Test
    public void deleteRemovesThePickedGameAndTheLastLeadsToTheMainMenu() throws Exception {
        suspendTwoGames();
        ((List) current()).setSelectedIndex(0, true);
        act("Delete");
        assertEquals("[2:Ultima3.gbc]", entries(current()).toString());
        String stores = java.util.Arrays.asList(RecordStore.listRecordStores()).toString();
        // Deleting the game removes its "s" + id store and leaves the other game's store in place.
        assertTrue(stores.indexOf("s1:") < 0 && stores.indexOf("s2:") >= 0);
        ((List) current()).setSelectedIndex(0, true);
        act("Delete");
        // With no saved game left, Resume Game drops out of the main menu.
        assertEquals("[New Game, Settings, Show log, Exit]", entries(current()).toString());
    }

    @Test
    public void timingRunsSixHundredFramesWithoutWaitingAndLogsTheTime() throws Exception {
        start(false);
        // This second canvas runs in timing mode. The wait below allows up to 250 × 20 ms = 5 s,
        // half what a paced run would need.
        GBCanvas canvas = new GBCanvas((Ultima3) midlet, "Ultima3.gbc", true);
        // At 60 frames a second the first 600 would take 10 s.
        for(int i = 0; i < 250 && !Ultima3.lastLog.startsWith("600 frames: "); i++) {
            Thread.sleep(20);
        }
        assertTrue(Ultima3.lastLog.startsWith("600 frames: "));
        Displayable menu = current();
        // Showing the canvas lets act reach its Exit command, which stops its thread.
        Display.getDisplay(midlet).setCurrent(canvas);
        leave(menu);
        act("Exit");
    }

    @Test
    public void aLateFrameIsSkippedAtMostMaxFrameSkipTimesInARow() {
        GraphicsChip chip = new GraphicsChip();
        // frameDone reads the static limit on each call, so changing it between calls takes effect
        // at once.
        GraphicsChip.maxFrameSkip = 2;
        boolean[] drawn = new boolean[5];
        for(int i = 0; i < drawn.length; i++) {
            drawn[i] = chip.frameDone(true);
        }
        assertEquals("[false, false, true, false, false]", java.util.Arrays.toString(drawn));
        assertTrue(chip.frameDone(false));
        // A frame in time reset the count, so the next late frame is skipped again.
        assertFalse(chip.frameDone(true));
        GraphicsChip.maxFrameSkip = 0;
        // With a limit of 0, a late frame is drawn even though one skip has just been counted.
        assertTrue(chip.frameDone(true));
    }
}
