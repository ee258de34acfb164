import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game's canvas: starts the game, runs its loop and shows the text box. */
public class GameScreen extends Canvas implements Runnable
{
    /** Milliseconds a frame. */
    private static final int FRAME_TIME = 50;
    /** The text box's width: the popup, with its caps, fits the 176-pixel screen. */
    private static final int TEXT_WIDTH = 144;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = font.getHeight();
    public static String[][] itemLabels = new String[16][];

    public static Image bottomImage;
    public static Image topLeftCornerImage;
    public static Image topRightCornerImage;
    public static Image bottomLeftCornerImage;
    public static Image bottomRightCornerImage;
    public static Image keyImage;
    public static Image borderImage;

    public int gameState;
    public int masterVolume;
    /** Ids of the sounds in play, 0 where a slot is free. */
    public int[] playerIds = new int[2];

    private GameMidlet midlet;
    private ScrollBar textBox;
    private boolean textOpen;
    private int pendingAction = -1;

    public GameScreen(GameMidlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        textBox = new ScrollBar(this);
    }

    /**
     * On the thread that startApp starts, loads what the game needs and shows the game. On
     * GameMidlet.gameThread, runs the loop until another thread takes its place.
     */
    public void run()
    {
        if (Thread.currentThread() != GameMidlet.gameThread)
        {
            GameMidlet.mainClass = getClass();
            midlet.storeName = "GameData";
            byte[] data = GameMidlet.readRecordStore(midlet.storeName);
            try
            {
                // The layout that saveRecords writes: the slot count, then each slot's length
                // and bytes.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                midlet.records = new byte[dis.readInt()][];
                for (int i = 0; i < midlet.records.length; i++)
                {
                    midlet.records[i] = new byte[dis.readInt()];
                    dis.readFully(midlet.records[i]);
                }
            }
            catch (Exception e)
            {
                // No saved records: slot 0 is the game state, slot 1 the settings.
                midlet.records = new byte[2][];
            }
            midlet.settings = midlet.getRecord(-1);
            if (midlet.settings == null || midlet.settings.length == 0)
            {
                midlet.settings = new byte[5];
                midlet.setRecord(-1, midlet.settings, false);
            }
            bottomImage = GameMidlet.loadImage(0);
            topLeftCornerImage = GameMidlet.loadImage(1);
            topRightCornerImage = GameMidlet.loadImage(2);
            bottomLeftCornerImage = GameMidlet.loadImage(3);
            bottomRightCornerImage = GameMidlet.loadImage(4);
            keyImage = GameMidlet.loadImage(5);
            borderImage = GameMidlet.loadImage(6);
            midlet.showGame();
            midlet.setSettings(midlet.settings);
            return;
        }
        while (Thread.currentThread() == GameMidlet.gameThread)
        {
            if (pendingAction != -1)
            {
                gameState = pendingAction;
                pendingAction = -1;
                if (gameState == 0)
                {
                    textBox.setup(1, 0, 3, TEXT_WIDTH);
                    textBox.thumbRatio = 0;
                    textOpen = true;
                }
            }
            // Opens the box in quarters, one a frame.
            if (textOpen && textBox.thumbRatio < 4)
            {
                textBox.thumbRatio++;
            }
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(FRAME_TIME);
            }
            catch (InterruptedException e) {}
        }
    }

    public final void startThread()
    {
        GameMidlet.gameThread = new Thread(this);
        GameMidlet.gameThread.start();
    }

    public final void setPendingAction(int action)
    {
        pendingAction = action;
    }

    protected void hideNotify()
    {
        GameMidlet.gameThread = null;
    }

    protected void showNotify()
    {
        repaint();
    }

    public final void stopPlayer(int id)
    {
        for (int i = 0; i < playerIds.length; i++)
        {
            if (playerIds[i] == id)
            {
                playerIds[i] = 0;
            }
        }
    }

    public final void stopAllPlayers()
    {
        for (int i = 0; i < playerIds.length; i++)
        {
            if (playerIds[i] != 0)
            {
                stopPlayer(playerIds[i]);
            }
        }
    }

    public final String lookupString(int id)
    {
        return midlet.getString(id);
    }

    /** Breaks the text at spaces and new lines into lines no wider than width, in the given page. */
    public static void wrapText(String text, int page, int width)
    {
        Vector lines = new Vector();
        int lineStart = 0;
        // The last space of the current line, or less than lineStart when it has none.
        int lastBreak = -1;
        for (int i = 0; i <= text.length(); i++)
        {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == ' ' || c == '\n')
            {
                if (lastBreak >= lineStart && font.substringWidth(text, lineStart, i - lineStart) > width)
                {
                    lines.addElement(text.substring(lineStart, lastBreak));
                    lineStart = lastBreak + 1;
                }
                if (c == '\n')
                {
                    lines.addElement(text.substring(lineStart, i));
                    lineStart = i + 1;
                }
                lastBreak = i;
            }
        }
        itemLabels[page] = new String[lines.size()];
        lines.copyInto(itemLabels[page]);
    }

    public static void drawTextIfVisible(Graphics g, String text, int x, int y, int anchor)
    {
        if (text != null && text.length() > 0)
        {
            g.setFont(font);
            g.drawString(text, x, y, anchor);
        }
    }

    protected void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (textOpen)
        {
            textBox.paint(g, 0, 0);
        }
    }

    protected void keyPressed(int keyCode)
    {
        if (!textOpen || textBox.thumbRatio < 4)
        {
            return;
        }
        int totalHeight = textBox.contentHeight;
        int visibleLines = totalHeight > 176 ? 176 : totalHeight;
        // The last position at which ScrollBar still shows the down arrow is one before this.
        int end = (totalHeight - (visibleLines >> 1) << 8) / totalHeight;
        int step = (lineHeight << 8) / totalHeight;
        int action = getGameAction(keyCode);
        if (action == UP)
        {
            textBox.thumbRatio = Math.max(4, textBox.thumbRatio - step);
        }
        else if (action == DOWN)
        {
            textBox.thumbRatio = Math.min(end, textBox.thumbRatio + step);
        }
        repaint();
    }
}
