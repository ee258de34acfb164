import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game's text: the string tables, the wrapping and the text box in each style. */
public class TextTest
{
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    @Test
    public void startWrapsStringOneIntoTheTextBoxAndPaintsIt() throws Exception
    {
        GameMidlet midlet = Host.midlet();
        String[] lines = GameScreen.itemLabels[0];
        for (int i = 0; i < lines.length; i++)
        {
            assertTrue(FONT.stringWidth(lines[i]) <= 144);
        }
        assertEquals(midlet.getString(1), join(lines));
        assertTrue(lines.length * GameScreen.lineHeight > 176);

        Image screen = Host.screen();
        assertEquals(0x000000, Host.pixel(screen, 2, 104));
        assertTrue(count(screen, 16, 16, 144, 176, 0xeecc88) > 144 * 100);
        assertTrue(count(screen, 16, 16, 144, 176, 0x000000) > 100);
    }

    @Test
    public void getStringPicksTheFileAndSectionByLocale() throws Exception
    {
        GameMidlet midlet = Host.midlet();
        try
        {
            // The full locale's file, where no section's language begins the locale: the last.
            midlet.setLocale("xx-p");
            assertEquals("P", midlet.getString(1));
            assertEquals("", midlet.getString(0));
            assertNull(midlet.getString(3));
            // The language's file: the first section whose language begins the locale.
            midlet.setLocale("xx-q");
            assertEquals("Q", midlet.getString(1));
            midlet.setLocale("xx-r");
            assertEquals("X", midlet.getString(1));
            // No file of its own: /sr.ini.
            midlet.setLocale("zz");
            assertNotNull(midlet.getString(411));
        }
        finally
        {
            midlet.setLocale(null);
        }
    }

    @Test
    public void setupWrapsTheTextAtSpacesAndNewLinesAndSetsItsHeight() throws Exception
    {
        GameMidlet midlet = Host.midlet();
        ScrollBar box = new ScrollBar(GameMidlet.game);
        box.setup(1, 1, 0, 60);
        String[] lines = GameScreen.itemLabels[1];
        assertEquals(GameScreen.lineHeight * lines.length, box.contentHeight);
        assertEquals(midlet.getString(411), join(GameScreen.itemLabels[15]));
        for (int i = 0; i < lines.length - 1; i++)
        {
            assertTrue(FONT.stringWidth(lines[i]) <= 60);
            // Each line takes as many words as fit.
            String next = lines[i + 1] + " ";
            assertTrue(FONT.stringWidth(lines[i] + " " + next.substring(0, next.indexOf(' '))) > 60);
        }
        try
        {
            midlet.setLocale("xx-p");
            box.setup(2, 1, 0, 144);
            assertArrayEquals(new String[] {"One two", "three"}, GameScreen.itemLabels[1]);
        }
        finally
        {
            midlet.setLocale(null);
        }
    }

    @Test
    public void paintDrawsEachStyleWithTheArrowsTheScrollPositionCallsFor() throws Exception
    {
        Host.midlet();
        ScrollBar box = new ScrollBar(GameMidlet.game);

        // Style 0: plain lines in the box's colour, from the given position.
        box.setup(411, 1, 0, 144);
        box.color = 0xff0000;
        Image image = paint(box);
        assertTrue(count(image, 0, 0, 176, GameScreen.lineHeight, 0xff0000) > 0);
        assertEquals(0, count(image, 0, GameScreen.lineHeight, 176, 208 - GameScreen.lineHeight, 0xff0000));

        // Style 3, the popup, on a long text: the down arrow at the top, both half way, the up
        // arrow at the end.
        box.setup(1, 1, 3, 144);
        assertArrows(box, 4, false, true);
        assertArrows(box, 128, true, true);
        assertArrows(box, 255, true, false);
        // While scrollOffset is negative it shows the waiting text, without arrows.
        box.scrollOffset = -1;
        assertArrows(box, 128, false, false);
        box.scrollOffset = 0;
        // Style 10 draws the frame alone.
        box.style = 10;
        image = paint(box);
        assertEquals(0xeecc88, Host.pixel(image, 14, 104));
        assertEquals(0, count(image, 16, 16, 144, 176, 0x000000));
        assertEquals(0xffffff, Host.pixel(image, 170, 186));
        // A text that fits shows no arrows.
        box.setup(411, 1, 3, 144);
        assertArrows(box, 128, false, false);

        // Style 2, the framed box above the bottom image, with its arrows.
        box.setup(1, 1, 2, 144);
        box.thumbRatio = 4;
        image = paint(box);
        assertEquals(0x404040, Host.pixel(image, 0, 207));
        assertEquals(0x808080, Host.pixel(image, 12, 2));
        assertEquals(0x000000, Host.pixel(image, 169, 182));
        assertEquals(0xffffff, Host.pixel(image, 169, 172));
        box.thumbRatio = 255;
        image = paint(box);
        assertEquals(0xffffff, Host.pixel(image, 169, 182));
        assertEquals(0x000000, Host.pixel(image, 169, 172));
    }

    @Test
    public void upAndDownKeysScrollTheTextBoxWithinItsArrows() throws Exception
    {
        Host.midlet();
        GameScreen game = GameMidlet.game;
        // Past the end, then one line back: both arrows.
        press(game, Canvas.DOWN, 40);
        press(game, Canvas.UP, 1);
        Image screen = Host.screen();
        assertEquals(0xeecc88, Host.pixel(screen, 170, 176));
        assertEquals(0xeecc88, Host.pixel(screen, 170, 186));
        // Past the top, then one line on: the down arrow alone.
        press(game, Canvas.UP, 40);
        press(game, Canvas.DOWN, 1);
        screen = Host.screen();
        assertEquals(0x000000, Host.pixel(screen, 170, 176));
        assertEquals(0xeecc88, Host.pixel(screen, 170, 186));
        press(game, Canvas.UP, 1);
    }

    private static void press(GameScreen game, int action, int times)
    {
        for (int i = 0; i < times; i++)
        {
            game.keyPressed(game.getKeyCode(action));
        }
    }

    /** Paints the style 3 box at the given scroll position and checks its up and down arrows. */
    private static void assertArrows(ScrollBar box, int thumbRatio, boolean up, boolean down)
    {
        box.thumbRatio = thumbRatio;
        Image image = paint(box);
        assertEquals(up ? 0xeecc88 : 0xffffff, Host.pixel(image, 170, 176));
        assertEquals(down ? 0xeecc88 : 0xffffff, Host.pixel(image, 170, 186));
    }

    private static String join(String[] lines)
    {
        StringBuffer text = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++)
        {
            text.append(' ').append(lines[i]);
        }
        return text.toString();
    }

    private static Image paint(ScrollBar box)
    {
        Image image = Image.createImage(176, 208);
        box.paint(image.getGraphics(), 0, 0);
        return image;
    }

    private static int count(Image image, int x, int y, int width, int height, int rgb)
    {
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        int n = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            if ((pixels[i] & 0xffffff) == rgb)
            {
                n++;
            }
        }
        return n;
    }
}
