/**
 * Holds the 160 by 144 picture the console draws into, and decides once per frame whether that
 * frame is drawn or skipped. maxFrameSkip is shared by all instances.
 */
public class GraphicsChip
{

    /**
     * Most frames skipped in a row when the emulation is behind time; saving the settings keeps
     * it within 0..59.
     */
    public static int maxFrameSkip = 3;

    public static final int WIDTH = 160;
    public static final int HEIGHT = 144;

    /**
     * The console's picture, one 0xRRGGBB value a pixel, row by row. It starts as the LCD's
     * white.
     */
    public int[] frameBuffer = new int[WIDTH * HEIGHT];

    /**
     * Frames skipped since the last one drawn.
     */
    private int skipped = 0;

    public GraphicsChip() {
        for(int i = 0; i < frameBuffer.length; i++) {
            frameBuffer[i] = 0xFFFFFF;
        }
    }

    /**
     * Called once a frame is finished. A frame in time is drawn; a late one is skipped unless
     * maxFrameSkip frames in a row have been skipped already.
     */
    public boolean frameDone(boolean late) {
        // With maxFrameSkip 2, three late frames give false, false, true. A frame in time always
        // resets the count, and a limit of 0 draws every frame.
        if(late && skipped < maxFrameSkip) {
            skipped++;
            return false;
        }
        skipped = 0;
        return true;
    }
}
