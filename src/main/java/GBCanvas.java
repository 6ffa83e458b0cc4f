/*
 * Shows the emulated console on a MIDP canvas. The constructor reads the cartridge resource in
 * fixed-size banks, builds the GraphicsChip and GameBoy, restores a saved state when one is given,
 * and starts a thread whose run loop steps one frame at a time. That loop paces itself to 60
 * frames a second and hands drawn frames to paint through the screen image. Keys set and clear
 * bits of gameBoy.pad, which the UI and loop threads share. Suspend and Exit stop and join the
 * loop thread before the state is written or the cartridge is unloaded. Static helpers keep the
 * settings and each suspended game as record 1 of its own record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GBCanvas
extends Canvas
implements Runnable, CommandListener
{

    /**
     * Record store whose record 1 holds the settings and the saved-game index.
     */
    private static final String SETTINGS_STORE = "settings";
    /**
     * 16384 bytes: the cartridge is read in pieces of this size, and a short last piece is still
     * given a full-size array.
     */
    private static final int BANK_SIZE = 0x4000;
    /**
     * Transform for each number of quarter turns.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};

    private Ultima3 parent;
    private String cartName;
    private boolean timing;
    private GraphicsChip graphicsChip;
    private GameBoy gameBoy;
    /**
     * The last picture drawn; null until the first frame is drawn.
     */
    private Image screen;
    /**
     * Cleared by commandAction on the UI thread and read by the loop thread; volatile makes the
     * loop see the change.
     */
    private volatile boolean running = true;
    private Thread thread;

    public GBCanvas(Ultima3 parent, String cartName, boolean timing) throws Exception {
        this(parent, cartName, timing, null);
    }

    /**
     * Resumes a saved game: the cartridge is named after the first ':' of the id.
     */
    public GBCanvas(Ultima3 parent, String suspendName) throws Exception {
        // The record is read here, before any loading, so a missing store makes the constructor
        // throw. For id "2:Ultima3.gbc" the store is "s2:Ultima3.gbc" and the cartridge is
        // "Ultima3.gbc". An id with no ':' gives indexOf -1, and the whole id is used.
        this(parent, suspendName.substring(suspendName.indexOf(':') + 1), false, readRecord("s" + suspendName));
    }

    /**
     * The state, when given, is read into the console before the thread starts.
     */
    private GBCanvas(Ultima3 parent, String cartName, boolean timing, byte[] state) throws Exception {
        this.parent = parent;
        this.cartName = cartName;
        this.timing = timing;
        InputStream in = getClass().getResourceAsStream("/" + cartName);
        if(in == null) {
            // Callers log this message, so the missing resource name reaches the log.
            throw new IOException("/" + cartName + " not found");
        }
        // Banks past lazyLoadingThreshold are not read.
        Vector banks = new Vector();
        // Reading stops at lazyLoadingThreshold banks or at the end of the stream. For example, a
        // 40000-byte file gives banks holding 16384, 16384 and 7232 bytes, and the last one is
        // zero-filled past its data.
        while(banks.size() < Ultima3.lazyLoadingThreshold) {
            byte[] bank = new byte[BANK_SIZE];
            int n = 0;
            int r;
            // A single read may return fewer bytes than asked for, so this inner loop keeps
            // reading until the bank is full or read returns -1 (or 0).
            while(n < BANK_SIZE && (r = in.read(bank, n, BANK_SIZE - n)) > 0) {
                n += r;
            }
            // The stream ended exactly on a bank boundary, so no empty bank is added.
            if(n == 0) {
                break;
            }
            banks.addElement(bank);
        }
        in.close();
        byte[][] rom = new byte[banks.size()][];
        banks.copyInto(rom);
        graphicsChip = new GraphicsChip();
        gameBoy = new GameBoy(rom);
        if(state != null) {
            gameBoy.readState(new DataInputStream(new ByteArrayInputStream(state)));
        }
        addCommand(new Command("Help", Command.HELP, 1));
        addCommand(new Command("Suspend", Command.SCREEN, 2));
        addCommand(new Command("Exit", Command.EXIT, 3));
        setCommandListener(this);
        // The thread starts last, once the console, the commands and the listener all exist.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Runs the console at 60 frames a second. With timing set, frames run back to back and are
     * all drawn, and the time the first 600 took is logged.
     */
    public void run() {
        long start = System.currentTimeMillis();
        long frame = 0;
        while(running) {
            gameBoy.runFrame();
            frame++;
            long now = System.currentTimeMillis();
            if(timing) {
                // frame equals 600 only once, so the time is logged a single time.
                if(frame == 600) {
                    Ultima3.log("600 frames: " + (now - start) + " ms");
                }
                // continue skips the pacing below, so frames run as fast as the device allows.
                draw();
                continue;
            }
            // This is the time frame number `frame` is due. Integer division rounds down: frame 1
            // is due 16 ms after start, and frame 60 is due at 1000 ms.
            long due = start + frame * 1000 / 60;
            // A frame finished after its due time counts as late and may be skipped. frameDone is
            // called on every paced frame, so its run of skips is counted correctly.
            if(graphicsChip.frameDone(now > due)) {
                draw();
            }
            // Early frames sleep off the difference, while late ones run on at once to catch up,
            // so the average stays at 60 a second.
            if(now < due) {
                try {
                    Thread.sleep(due - now);
                } catch(InterruptedException e) {
                }
            }
        }
    }

    private void draw() {
        // A new Image is built from frameBuffer each time; paint uses whichever image screen
        // refers to when it runs. With processAlpha false, the top byte of each pixel is ignored.
        screen = Image.createRGBImage(graphicsChip.frameBuffer, GraphicsChip.WIDTH, GraphicsChip.HEIGHT, false);
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        // The black fill covers the parts of the canvas that the picture does not reach.
        g.fillRect(0, 0, getWidth(), getHeight());
        if(screen != null) {
            g.drawRegion(screen, 0, 0, GraphicsChip.WIDTH, GraphicsChip.HEIGHT, TRANSFORMS[Ultima3.rotations],
                    getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        // Only this key's bit is set. Keys with no game action give 0, which leaves pad unchanged.
        gameBoy.pad |= padBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Only this key's bit is cleared, so other keys that are still held stay set.
        gameBoy.pad &= ~padBit(keyCode);
    }

    private int padBit(int keyCode) {
        // FIRE and GAME_A share bit 16. For example, holding RIGHT and FIRE gives pad 17.
        switch(getGameAction(keyCode)) {
            case RIGHT: return 1;
            case LEFT: return 2;
            case UP: return 4;
            case DOWN: return 8;
            case FIRE:
            case GAME_A: return 16;
            case GAME_B: return 32;
            case GAME_C: return 64;
            case GAME_D: return 128;
        }
        return 0;
    }

    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        // Help returns without stopping the loop thread, so the game keeps running behind the help
        // screens.
        if("Help" == label) {
            Ultima3.helpSelected = "Menu";
            Ultima3.showHelp();
            return;
        }
        // Exit and Suspend stop the console before the cartridge is unloaded.
        running = false;
        try {
            // Waiting for the loop to leave its current frame means writeState never sees a frame
            // half run.
            thread.join();
        } catch(InterruptedException e) {
        }
        if("Suspend" == label) {
            try {
                suspend();
            } catch(Exception e) {
                Ultima3.log("suspend error:");
                Ultima3.log(e.toString());
                parent.unloadCart();
                Ultima3.showLog();
                return;
            }
        }
        parent.unloadCart();
    }

    /**
     * Saves the console's state as record 1 of store "s" + id and lists the id.
     */
    private void suspend() throws Exception {
        // The counter is read and then increased. Counter 1 gives id "1:Ultima3.gbc" in store
        // "s1:Ultima3.gbc", and the next suspend uses 2. The counter moves on even if the write
        // below fails.
        String id = (Ultima3.suspendCounter++) + ":" + cartName;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        gameBoy.writeState(new DataOutputStream(bytes));
        writeRecord("s" + id, bytes.toByteArray());
        Ultima3.addSuspendedGame(id);
    }

    /**
     * Fails when the store does not exist.
     */
    private static byte[] readRecord(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /**
     * Stores the data as record 1, creating the store when needed.
     */
    private static void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // In an empty store, addRecord creates record 1, the id a new store gives its first
        // record; otherwise record 1 is overwritten.
        if(rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * With no settings stored yet, the defaults stay.
     */
    public static void readSettings() {
        try {
            // Fields are read in exactly the order writeSettings writes them: four ints, the index
            // length, then one UTF string per id.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(SETTINGS_STORE)));
            GraphicsChip.maxFrameSkip = in.readInt();
            Ultima3.rotations = in.readInt();
            Ultima3.lazyLoadingThreshold = in.readInt();
            Ultima3.suspendCounter = in.readInt();
            String[] index = new String[in.readInt()];
            for(int i = 0; i < index.length; i++) {
                index[i] = in.readUTF();
            }
            // The index is replaced only after every id has been read. Fields read before a
            // failure keep their new values.
            Ultima3.suspendIndex = index;
        } catch(Exception e) {
        }
    }

    public static void writeSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GraphicsChip.maxFrameSkip);
            out.writeInt(Ultima3.rotations);
            out.writeInt(Ultima3.lazyLoadingThreshold);
            out.writeInt(Ultima3.suspendCounter);
            // The length goes first so that readSettings knows how many strings follow.
            out.writeInt(Ultima3.suspendIndex.length);
            for(int i = 0; i < Ultima3.suspendIndex.length; i++) {
                out.writeUTF(Ultima3.suspendIndex[i]);
            }
            writeRecord(SETTINGS_STORE, bytes.toByteArray());
        } catch(Exception e) {
            // Errors are logged, not thrown, so callers carry on.
            Ultima3.log("settings error:");
            Ultima3.log(e.toString());
        }
    }
}
