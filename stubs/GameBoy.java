/*
 * A plain stand-in for the Game Boy Color hardware (CPU, memory, LCD, sound and pad), which is a
 * device and is not rebuilt here. It takes the loaded cartridge banks but runs none of the
 * cartridge's code, so it leaves the picture blank (the LCD's white, as GraphicsChip starts it).
 * It counts frames, holds the pad bits that GBCanvas sets and clears, and writes and reads its
 * state (frame count and pad bits) for Suspend and resume.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameBoy
{

    /**
     * Frames run since the cartridge was started.
     */
    public int frames = 0;
    /**
     * Pressed keys: 1 right, 2 left, 4 up, 8 down, 16 A, 32 B, 64 Select, 128 Start.
     */
    public int pad = 0;

    private byte[][] banks;

    public GameBoy(byte[][] banks) {
        this.banks = banks;
    }

    public void runFrame() {
        frames++;
    }

    public void writeState(DataOutputStream out) throws IOException {
        out.writeInt(frames);
        out.writeInt(pad);
    }

    public void readState(DataInputStream in) throws IOException {
        frames = in.readInt();
        pad = in.readInt();
    }
}
