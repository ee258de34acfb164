/*
 * Drives GameMidlet through MicroEmulator as the host would, calling startApp, pauseApp and
 * destroyApp through MIDletAccess. Host starts the MIDlet only once per run, so each test sees the
 * screen, thread and settings that earlier tests left behind. The checks cover the loop thread,
 * the player slots, the record-store layout written on exit and the settings rules.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The MIDlet's jobs as the host drives them: start, pause, exit with its save, settings. */
public class GameMidletTest
{
    @Test
    public void startShowsTheGameScreenWithItsLoopRunningAndActionZeroApplied() throws Exception
    {
        GameMidlet midlet = Host.midlet();
        assertSame(GameMidlet.game, Display.getDisplay(midlet).getCurrent());
        assertTrue(GameMidlet.gameThread.isAlive());
        assertEquals(0, GameMidlet.game.gameState);
        // Action 0 opened the text box on string 1.
        assertEquals(0xeecc88, Host.pixel(Host.screen(), 14, 104));
        assertEquals("GameData", midlet.storeName);
        assertEquals(5, midlet.settings.length);
        // Record -1 is the settings array itself rather than a copy, so writes to settings show in
        // that record.
        assertSame(midlet.settings, midlet.getRecord(-1));
    }

    @Test
    public void pauseEndsTheLoopAndStopsThePlayersAndStartRunsItAgain() throws Exception
    {
        MIDletAccess access = Host.access();
        Thread loop = GameMidlet.gameThread;
        GameMidlet.game.playerIds[0] = 7;
        access.pauseApp();
        // The loop in run checks each frame whether it is still GameMidlet.gameThread, so clearing
        // that field ends it within a frame; join waits for that.
        assertNull(GameMidlet.gameThread);
        loop.join(1000);
        assertFalse(loop.isAlive());
        // Pausing empties every player slot, as stopAllPlayers does.
        assertEquals(0, GameMidlet.game.playerIds[0]);

        access.startApp();
        // startThread builds a new Thread, so a restarted loop is never the old one.
        assertNotSame(loop, GameMidlet.gameThread);
        assertTrue(GameMidlet.gameThread.isAlive());
    }

    @Test
    public void destroySavesTheGameStateInSlotZeroAndTheStartReadsItBack() throws Exception
    {
        GameMidlet midlet = Host.midlet();
        // The game state is saved as two bytes, low byte first: 0x0123 becomes 0x23 then 0x01.
        GameMidlet.game.gameState = 0x0123;
        midlet.settings[4] = 9;
        Host.access().destroyApp(true);
        assertNull(GameMidlet.gameThread);

        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameMidlet.readRecordStore("GameData")));
        // The layout is the slot count 2, slot 0 with length 2 and the state bytes, then slot 1
        // with length 5 and the settings; read returning -1 shows nothing follows.
        assertEquals(2, saved.readInt());
        assertEquals(2, saved.readInt());
        assertEquals(0x23, saved.readByte());
        assertEquals(0x01, saved.readByte());
        assertEquals(5, saved.readInt());
        byte[] settings = new byte[5];
        saved.readFully(settings);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 9}, settings);
        assertEquals(-1, saved.read());

        // Ended while it has no screen, as when building one failed, the MIDlet still tells the host.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameMidlet.game = null;
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);

        // The host starts the MIDlet anew, and the start-up reads the saved records.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = Host.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // Called on the test thread, which is not gameThread, run takes its start-up branch and
        // parses the saved slots.
        new GameScreen(midlet).run();
        assertArrayEquals(new byte[] {0x23, 0x01}, midlet.getRecord(-2));
        assertArrayEquals(settings, midlet.settings);
        // The volume comes from settings[4], which was saved as 9.
        assertEquals(9, GameMidlet.game.masterVolume);
        Host.waitForGame();
        assertTrue(GameMidlet.gameThread.isAlive());
    }

    @Test
    public void musicAndSoundExcludeEachOtherTurningOffStopsPlayersAndVolumeIsKept() throws Exception
    {
        GameMidlet midlet = Host.midlet();
        GameScreen game = GameMidlet.game;
        byte[] settings = midlet.settings;

        // Both on: music wins.
        midlet.setSettings(new byte[] {1, 1, 0, 0, 50});
        assertTrue(midlet.musicEnabled);
        assertFalse(midlet.soundEnabled);
        assertEquals(0, settings[1]);
        assertEquals(50, game.masterVolume);

        midlet.setSetting(1, 1);
        assertTrue(midlet.soundEnabled);
        assertFalse(midlet.musicEnabled);
        assertEquals(0, settings[0]);

        game.playerIds[1] = 3;
        // Turning sound off empties player slot 1, and turning music off empties slot 0.
        midlet.setSetting(1, 0);
        assertEquals(0, game.playerIds[1]);
        game.playerIds[0] = 4;
        midlet.setSetting(0, 0);
        assertEquals(0, game.playerIds[0]);

        // 200 does not fit a byte: settings[4] holds (byte) 200, which is -56, while masterVolume
        // keeps 200.
        midlet.setSetting(4, 200);
        assertEquals(200, game.masterVolume);
        assertEquals((byte) 200, settings[4]);
    }
}
