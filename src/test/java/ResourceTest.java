/*
 * Checks GameMidlet's static helpers for game data against a test pack and loose files. The
 * helpers covered are findResource, readResource, the short and int array loaders, loadImage with
 * buildResourcePath, and nextRandom. Host.midlet() runs first so that the MIDlet exists. The test
 * that changes resourceData sets it back to null in finally, so the next lookup reads the pack
 * from its stream again.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** GameMidlet's helpers for the game's data: the pack /res.raw, single files, images, random numbers. */
public class ResourceTest
{
    /** Entry 0x22 of the test pack; entry 0x21 holds /_5.png. */
    private static final byte[] NUMBERS = {0x12, 0x34, (byte) 0x80, 0x01, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};

    @Test
    public void findResourceReadsThePackFromItsStreamThenFromMemoryElseTheSingleFile() throws Exception
    {
        Host.midlet();
        try
        {
            GameMidlet.resourceData = null;
            // Entry 0x23 gives the same bytes as the loose file /_23.raw, which the next test
            // reads as {9, 8, 7}.
            assertArrayEquals(new byte[] {9, 8, 7}, GameMidlet.findResource(0x23));
            GameMidlet.resourceData = null;
            assertArrayEquals(NUMBERS, GameMidlet.findResource(0x22));
            // After this read the pack is held in resourceData, and resourceType reports 4; the
            // in-memory reads below report 3.
            assertEquals(4, GameMidlet.resourceType);
            assertNotNull(GameMidlet.resourceData);
            // Now from the pack in memory.
            assertArrayEquals(GameMidlet.readResource("/_5.png"), GameMidlet.findResource(0x21));
            assertEquals(3, GameMidlet.resourceType);
            assertArrayEquals(new byte[] {9, 8, 7}, GameMidlet.findResource(0x23));
            // An id found neither in the pack nor as a file gives null.
            assertNull(GameMidlet.findResource(0x24));
        }
        finally
        {
            GameMidlet.resourceData = null;
        }
    }

    @Test
    public void readResourceTakesRawFilesByTheirLengthAndOthersWhole() throws Exception
    {
        Host.midlet();
        assertArrayEquals(new byte[] {9, 8, 7}, GameMidlet.readResource("/_23.raw"));
        byte[] png = GameMidlet.readResource("/_5.png");
        assertEquals(8, Image.createImage(png, 0, png.length).getWidth());
        // A missing file gives null rather than throwing.
        assertNull(GameMidlet.readResource("/none.raw"));
        assertNull(GameMidlet.readResource("/none.png"));
    }

    @Test
    public void arraysAreBigEndianAndIgnoreTrailingBytes() throws Exception
    {
        Host.midlet();
        // The seven bytes are read in big-endian pairs, 0x12 0x34 becoming 0x1234, and the odd
        // trailing 0xEF is dropped; as ints only 0x12348001 fits, and the last three bytes are
        // dropped.
        assertArrayEquals(new short[] {0x1234, (short) 0x8001, (short) 0xABCD}, GameMidlet.loadShortArray(0x22));
        assertArrayEquals(new int[] {0x12348001}, GameMidlet.loadIntArray(0x22));
        assertNull(GameMidlet.loadShortArray(0x24));
        assertNull(GameMidlet.loadIntArray(0x24));
    }

    @Test
    public void loadImageTakesThePackElseThePngFile() throws Exception
    {
        Host.midlet();
        assertEquals(8, GameMidlet.loadImage(0x21).getWidth());
        Image border = GameMidlet.loadImage(6);
        assertEquals(28, border.getWidth());
        assertEquals(7, border.getHeight());
        // The id is written in uppercase hex, so 26 becomes "/_1A.png".
        assertEquals("/_1A.png", GameMidlet.buildResourcePath(26, "png"));
        try
        {
            // Unlike the array loaders, a missing image throws IOException instead of returning
            // null.
            GameMidlet.loadImage(0x24);
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e instanceof IOException);
        }
    }

    @Test
    public void nextRandomStaysWithinItsRange()
    {
        // The seeds include zero, -1 and both long extremes; each range restarts from the same
        // seed, and range 1 allows only 0.
        long[] seeds = {0, -1, Long.MAX_VALUE, Long.MIN_VALUE, 0x7fff0000L};
        int[] ranges = {1, 10, Integer.MAX_VALUE};
        for (int s = 0; s < seeds.length; s++)
        {
            for (int r = 0; r < ranges.length; r++)
            {
                GameMidlet.randomSeed = seeds[s];
                for (int i = 0; i < 1000; i++)
                {
                    int value = GameMidlet.nextRandom(ranges[r]);
                    assertTrue(value >= 0 && value < ranges[r]);
                }
            }
        }
    }
}
