import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once per test run in MicroEmulator, as the phone does, and hands it to the tests. */
final class Host
{
    static GameMidlet midlet;

    static synchronized GameMidlet midlet() throws Exception
    {
        if (midlet == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        }
        waitForGame();
        return midlet;
    }

    static MIDletAccess access() throws Exception
    {
        return MIDletBridge.getMIDletAccess(midlet());
    }

    /** Waits until the game's loop runs and has had the frames that open the text box. */
    static void waitForGame() throws InterruptedException
    {
        for (int i = 0; i < 100 && (GameMidlet.game == null || GameMidlet.gameThread == null); i++)
        {
            Thread.sleep(50);
        }
        Thread.sleep(600);
    }

    /** The screen as the game paints it. */
    static Image screen() throws Exception
    {
        final Image image = Image.createImage(176, 208);
        final CountDownLatch painted = new CountDownLatch(1);
        // On the host's event thread, so that no paint of the host's runs beside it.
        Display.getDisplay(midlet()).callSerially(new Runnable()
        {
            public void run()
            {
                GameMidlet.game.paint(image.getGraphics());
                painted.countDown();
            }
        });
        painted.await();
        return image;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
