/*
 * Runs the MIDlet life cycle and serves shared data to the game screen. It provides localized
 * strings from a per-locale .ini resource, settings and save slots kept as one record in a record
 * store, and binary resources looked up in a packed /res.raw table with a per-file fallback. The
 * lifecycle methods create a GameScreen, start it on a thread, and on destroy save its game state
 * through the record slots. Static fields hold the resource cache, the last matched resource type
 * and the random seed, so findResource and the loaders share state across calls. mainClass must be
 * set before any string or resource lookup, since every resource is read through it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet
{
    /**
     * Loaded strings, index-aligned with stringKeys; both stay null until the first lookup of a
     * nonzero id, and setLocale clears them.
     */
    private String[] strings;
    /**
     * Keys of the loaded strings; the binary search in getString needs them sorted ascending in
     * the file.
     */
    private int[] stringKeys;
    private String resourcePath;
    /**
     * Lower-cased device locale, or empty when the property is missing or unreadable; read lazily
     * once.
     */
    private String locale;
    /**
     * Record store name used by saveRecords, cut to 32 characters before opening.
     */
    String storeName;
    public static GameScreen game;
    public static Thread gameThread;
    private static Display display;
    /**
     * Save slots; public ids map to index id + 2, so ids -2 and -1 reach the first two slots, and
     * destroyApp stores the game state at -2.
     */
    byte[][] records;
    public boolean musicEnabled;
    public boolean soundEnabled;
    /**
     * Raw setting bytes indexed by id; setSetting writes here before applying side effects, so it
     * must be long enough for every id used.
     */
    public byte[] settings;
    public boolean loaded;
    /**
     * Size of the entry matched by the stream path of findResource, used to size the returned
     * array.
     */
    private static int resourceSize;
    /**
     * Type byte of the last entry matched in the packed table, set as a side effect of
     * findResource.
     */
    public static int resourceType;
    /**
     * Contents of /res.raw after its length prefix: a count byte, 10-byte entries, then data; null
     * until findResource first loads it.
     */
    public static byte[] resourceData;
    static int resourceFlags;
    /**
     * State of nextRandom, seeded from the clock in the static initializer.
     */
    public static long randomSeed;

    /**
     * Class whose getResourceAsStream reads every string file and resource.
     */
    public static Class mainClass;
    /**
     * Lets only the first startApp build a GameScreen; later calls resume through showGame.
     */
    private static int startCount;

    /**
     * Loads the table for the locale on first use, then binary searches it; id 0 gives the empty
     * string and an unknown id gives null.
     */
    public final String getString(int stringId)
    {
        if (stringId == 0) {
            return "";
        }
        if (strings == null)
        {
            if (locale == null)
            {
                try
                {
                    locale = System.getProperty("microedition.locale");
                    if (locale == null) {
                        locale = "";
                    }
                } catch (Exception e) {
                    locale = "";
                }
                // Lower-cased before building file names and before the prefix match against
                // section names.
                locale = locale.toLowerCase();
            }
            // Pick the string file for the full locale, then the language, then the default
            String filename = new StringBuffer().append("/sr_").append(locale).append(".ini").toString();
            
            resourcePath = resourceExists(filename);
            // Example: locale en-us tries /sr_en-us.ini, then /sr_en.ini, then /sr.ini; a locale
            // of two characters or fewer skips the language-only step.
            if (resourcePath == null && (locale.length() <= 2
                    || (resourcePath = resourceExists(new StringBuffer().append("/sr_").
                            append(locale.substring(0, 2)).append(".ini").toString())) == null))
            {
                resourcePath = resourceExists("/sr.ini");
            }

            DataInputStream dis = new DataInputStream(mainClass.getResourceAsStream(resourcePath));

            try
            {
                // Header: section count, then per section a UTF name and an int used as the
                // section's absolute byte offset in the file.
                int count = dis.readInt();
                int offset = 4;
                int idx = 0;
                int texts;
                String lang;
                // Scan the language table for the matching section
                do
                {
                    lang = dis.readUTF();
                    texts = dis.readInt();
                    // Counts the 4-byte offset, the 2-byte UTF length and one byte per character,
                    // which matches the bytes read only for ASCII names.
                    offset += 4 + lang.length() + 2;
                }
                while (++idx < count && !locale.startsWith(lang));
                // Skips from the current position to the chosen section; skip may return fewer
                // bytes than asked, so the loop repeats until all are skipped.
                long skip = texts - offset;
                for (long skipped = 0; skipped != skip; skipped += dis.skip(skip - skipped)) {}

                // Section body: entry count, another int, then key and UTF string pairs.
                idx = dis.readInt();
                texts = dis.readInt();
                strings = new String[idx];
                stringKeys = new int[idx];
                for (int i = 0; i < idx; i++)
                {
                    stringKeys[i] = dis.readInt();
                    strings[i] = dis.readUTF();
                }
                dis.close();
            }
            catch (Exception e) {}
        }

        // Binary search over the sorted keys
        int result = -1;
        int lo = 0;
        // Standard binary search; an empty table gives hi -1, so the loop does not run and null is
        // returned.
        int hi = stringKeys.length - 1;

        while (lo <= hi)
        {
            // Parses as (lo + hi) >> 1, since + binds tighter than >>.
            int mid = lo + hi >> 1;

            if (stringId == stringKeys[mid])
            {
                result = mid;
                break;
            }

            if (stringId > stringKeys[mid])
            {
                lo = mid + 1;
            }
            else if (stringId < stringKeys[mid])
            {
                hi = mid - 1;
            }
        }

        return result != -1 ? strings[result] : null;
    }

    /** Returns the name if the resource exists, otherwise null. */
    private static String resourceExists(String filename)
    {
        return (mainClass.getResourceAsStream(filename) != null) ? filename : null;
    }

    /**
     * Dropping both arrays makes the next getString reload with the new locale's file and section.
     */
    public final void setLocale(String value)
    {
        locale = value;
        strings = null;
        stringKeys = null;
    }

    public final void setSettings(byte[] settings)
    {
        // Applies from last to first, so if ids 0 and 1 are both nonzero, id 1 is set, then id 0
        // switches it off and id 0 wins.
        for (int i = settings.length - 1; i >= 0; i--)
        {
            setSetting(i, settings[i]);
        }
    }

    /** Stores a setting; ids 0 and 1 exclude each other, id 4 is the volume. */
    public final void setSetting(int id, int value)
    {
        settings[id] = (byte) value;
        boolean on = value != 0;
        // Turning id 0 or 1 on clears the other through a recursive call with value 0, which also
        // stops all players; ids 0, 1 and 4 need game to be non-null.
        switch (id)
        {
            case 0:
                musicEnabled = on;
                if (on && soundEnabled)
                {
                    setSetting(1, 0);
                }
                if (!on) {
                    game.stopAllPlayers();
                }
                break;
            case 1:
                soundEnabled = on;
                if (on && musicEnabled)
                {
                    setSetting(0, 0);
                }
                if (!on) {
                    game.stopAllPlayers();
                }
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                game.masterVolume = value;
                break;
        }
    }

    public static final String buildResourcePath(int id, String ext)
    {
        // Example: id 26 with ext png gives /_1A.png, with upper-case hex digits.
        return new StringBuffer().append("/_").append(Integer.toHexString(id).toUpperCase()).append(".").append(ext).toString();
    }

    public final void setRecord(int id, byte[] data, boolean save)
    {
        // With save false, the slot changes only in memory until saveRecords runs.
        records[id + 2] = data;
        if (save)
        {
            saveRecords();
        }
    }

    public final byte[] getRecord(int id)
    {
        return records[id + 2];
    }

    public static byte[] readRecordStore(String name)
    {
        // Record store names are limited to 32 characters, so longer names are cut to match
        // saveRecords.
        if (name.length() > 32)
        {
            name = name.substring(0, 32);
        }
        try {
            RecordEnumeration enumeration;
            // Opened without create, so a missing store throws and yields null, as do an empty
            // store and any other error.
            RecordStore store = RecordStore.openRecordStore(name, false);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement())
            {
                byte[] data = enumeration.nextRecord();
                store.closeRecordStore();
                return data;
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
        return null;
    }

    private void saveRecords()
    {
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // Format: slot count, then per slot an int length and its bytes; a null slot is
            // written as length 0.
            dos.writeInt(records.length);
            for (int i = 0; i < records.length; i++)
            {
                byte[] record = records[i] ;
                if (record == null)
                {
                    dos.writeInt(0);
                }
                else
                {
                    dos.writeInt(record.length);
                    dos.write(record);
                }
            }

            byte[] data = os.toByteArray();
            String name = storeName;
            if (name.length() > 32)
            {
                name = name.substring(0, 32);
            }
            RecordStore record = null;

            try
            {
                record = RecordStore.openRecordStore(name, true);
                int temp = -1;
                // Remembers the old record's id so it is deleted only after the new data is added.
                if (record.getNumRecords() > 0)
                {
                    RecordEnumeration enumeration;
                    enumeration = record.enumerateRecords(null, null, false);
                    temp = enumeration.nextRecordId();
                    enumeration.destroy();
                }
                // Add the new record before deleting the old one
                record.addRecord(data, 0, data.length);
                if (temp != -1)
                {
                    record.deleteRecord(temp);
                }
                record.closeRecordStore();
            }
            catch (Exception e1)
            {
                try
                {
                    // On failure the store is still closed when it was opened.
                    if (record != null)
                    {
                        record.closeRecordStore();
                    }
                }
                catch (RecordStoreException e2) {}
            }
        }
        catch (Exception e) {}
    }

    /**
     * Tries the packed table first, then a per-file /_<hex id>.png resource; when both fail, the
     * caller gets the original throwable through rethrow, unchecked.
     */
    public static Image loadImage(int imageId)
    {
        try
        {
            byte[] imageData = findResource(imageId);
            if (imageData != null)
            {
                return Image.createImage(imageData, 0, imageData.length);
            }
            try
            {
                Image img;
                String resName = buildResourcePath(imageId, "png");
                // Image.createImage throws rather than returning null for a missing resource, so
                // that case reaches the empty catch and then the IOException below.
                if ((img = Image.createImage(resName)) != null)
                {
                    return img;
                }
            }
            catch (Exception e) {}
            throw new IOException();
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Reads a whole resource; names not ending in .raw are copied byte by byte to end of stream,
     * and any error, including a missing resource, gives null.
     */
    public static byte[] readResource(String name)
    {
        try
        {
            DataInputStream dis = new DataInputStream(mainClass.getResourceAsStream(name));

            // .raw files start with their length
            if (name.endsWith(".raw"))
            {
                int size = dis.readInt();
                byte[] data = new byte[size];
                dis.readFully(data);
                dis.close();
                return data;
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int b;
            while ((b = dis.read()) != -1)
            {
                os.write(b);
            }
            dis.close();
            return os.toByteArray();
        }
        catch (Throwable t) {}
        return null;
    }

    /** Loads a resource as big-endian shorts. */
    public static short[] loadShortArray(int id)
    {
        byte[] data = findResource(id);
        if (data == null)
        {
            return null;
        }
        // An odd trailing byte is dropped; example: bytes 01 02 03 04 give 0x0102 then 0x0304.
        short[] result = new short[data.length >> 1];

        // Starts at the last pair: (length - 1) << 1, since - binds tighter than <<; an empty
        // array gives -2 and the loop does not run.
        int offset = result.length - 1 << 1;
        for (int i = result.length - 1; i >= 0; i--)
        {
            result[i] = (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
            offset -= 2;
        }

        return result;
    }

    /** Loads a resource as big-endian ints. */
    public static int[] loadIntArray(int id)
    {
        byte[] data = findResource(id);
        if (data == null)
        {
            return null;
        }
        // Trailing bytes beyond a multiple of 4 are dropped.
        int[] results = new int[data.length >> 2];

        int offset = results.length - 1 << 2;
        for (int i = results.length - 1; i >= 0; i--)
        {
            results[i] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                    | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
            offset -= 4;
        }
        
        return results;
    }

    /**
     * Reads a resource from the packed /res.raw file, falling back to a single file.
     * Table entries are 10 bytes: id, type, data offset and size.
     */
    public static byte[] findResource(int id)
    {
        try
        {
            // Once resourceData is cached, the table is scanned in memory; otherwise the else
            // branch loads /res.raw and reads it through a stream.
            if (resourceData != null)
            {
                // Count and ids are single unsigned bytes, so the table holds at most 255 entries
                // with ids 0 to 255.
                int totalResources = resourceData[0] & 0xff;
                int entriesRead = 0;
                int offset = 1;
                int foundId;
                int foundType;
                int dataOffset;
                int dataSize;
                do
                {
                    foundId = resourceData[offset] & 0xff;
                    offset++;
                    foundType = resourceData[offset] & 0xff;
                    offset++;
                    // Big-endian offset of the entry's data, counted from the end of the table.
                    dataOffset = ((resourceData[offset] & 0xff) << 24) | ((resourceData[offset + 1] & 0xff) << 16) | ((resourceData[offset + 2] & 0xff) << 8) | (resourceData[offset + 3] & 0xff);
                    offset += 4;
                    dataSize = ((resourceData[offset] & 0xff) << 24) | ((resourceData[offset + 1] & 0xff) << 16) | ((resourceData[offset + 2] & 0xff) << 8) | (resourceData[offset + 3] & 0xff);
                    offset += 4;
                    entriesRead++;
                }
                while (entriesRead < totalResources && id != foundId);

                if (id == foundId)
                {
                    resourceType = foundType;
                    byte[] result = new byte[dataSize];
                    // Data follows the table, so it starts at 1 + 10 per entry + dataOffset. For
                    // example, with 3 entries and a match at the first, offset is 11 and the
                    // remaining entries add 20.
                    System.arraycopy(resourceData, offset + ((totalResources - entriesRead) * 10 + dataOffset), result, 0, dataSize);
                    return result;
                }
            }
            else
            {
                DataInputStream dis = null;
                try
                {
                    if (resourceData == null)
                    {
                        int flags = 1;
                        if (resourceFlags != 0) {
                            flags = resourceFlags;
                        }
                        resourceData = null;
                        // Requests garbage collection before the whole file is read into memory.
                        System.gc();
                        resourceFlags = flags;
                        // readResource strips the leading int length of a .raw file, so this holds
                        // just the table and data; a missing file leaves null, the stream
                        // constructor below throws, and the catch sends control to the per-file
                        // fallback.
                        resourceData = readResource("/res.raw");
                    }

                    dis = new DataInputStream(new ByteArrayInputStream(resourceData));
                    int totalResources = dis.read() & 0xff;
                    int dataSize = 0;
                    int dataOffset = 0;
                    int foundType = 0;
                    int entriesRead = 0;
                    int foundId;
                    do
                    {
                        entriesRead++;
                        foundId = dis.readByte() & 0xff;
                        // On a match, the rest of the entry is read; otherwise its remaining 9
                        // bytes are skipped.
                        if (id == foundId)
                        {
                            foundType = dis.readByte() & 0xff;
                            dataOffset = dis.readInt();
                            dataSize = dis.readInt();
                            break;
                        }
                        else
                        {
                            long skipCount = 9L;
                            for (long skipped = 0L; skipped != skipCount; skipped = skipped + dis.skip(skipCount - skipped))
                            { continue; }
                        }
                    }
                    while (entriesRead < totalResources);

                    if (id == foundId)
                    {
                        // Skips the unread entries at 10 bytes each plus the data offset; example:
                        // 3 entries with a match at the second skip 10 + dataOffset.
                        long skipTotal = (totalResources - entriesRead) * 10 + dataOffset;
                        for (long skipped = 0L; skipped != skipTotal; skipped = skipped + dis.skip(skipTotal - skipped))
                        {
                            continue;
                        }

                        resourceSize = dataSize;
                        resourceType = foundType;
                    }
                    else
                    {
                        // No match: a null stream sends control to the per-file fallback.
                        dis = null;
                    }
                }
                catch (Exception e)
                {
                    dis = null;
                }
                if (dis != null)
                {
                    byte[] result = new byte[resourceSize];
                    dis.readFully(result);
                    dis.close();
                    return result;
                }
            }
            // The per-file fallback leaves resourceType as it was.
            return readResource(buildResourcePath(id, "raw"));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Linear congruential generator returning a value in [0, range). */
    public static int nextRandom(int range)
    {
        // Uses bits 16 to 31 of the state, scaled into range; example: if those bits are 32768 and
        // range is 10, it returns 5, and a range of 0 gives 0.
        randomSeed = randomSeed * 1091289595L + 2542161L;
        return (int) (((randomSeed >> 16) & 65535L) * range / 65536L);
    }

    static
    {
        startCount = 0;
        System.gc();
        randomSeed = System.currentTimeMillis();
    }

    /**
     * The first call builds a GameScreen and runs it on a new thread; later calls go to showGame.
     */
    public void startApp()
    {
        if (GameMidlet.startCount == 0)
        {
            GameScreen screen = new GameScreen(this);
            new Thread(screen).start();
            startCount++;
        }
        else
        {
            showGame();
        }
    }

    /**
     * Hides the screen and stops each nonzero player id before notifying the platform of the
     * pause.
     */
    public void pauseApp()
    {
        if (game != null)
        {
            game.hideNotify();
            for (int i = 0; i < game.playerIds.length; i++)
            {
                if (game.playerIds[i] != 0)
                {
                    game.stopPlayer(game.playerIds[i]);
                }
            }
        }
        notifyPaused();
    }

    /**
     * Saves gameState as two little-endian bytes in slot -2 and writes all slots before stopping
     * sound; any exception in that block, including a null game, is swallowed so notifyDestroyed
     * still runs.
     */
    public void destroyApp(boolean unconditional)
    {
        if (game != null)
        {
            game.hideNotify();
        }
        gameThread = null;
        try
        {
            // Save the current game state
            setRecord(-2, new byte[]
            {
                (byte) game.gameState, (byte) (game.gameState >> 8)
            }, false);
            saveRecords();
            game.stopAllPlayers();
        }
        catch (Exception e) {}
        game = null;
        notifyDestroyed();
    }

    /**
     * Resumes an existing screen; otherwise it creates one, makes it current, sets pending action
     * 0 and starts its thread, and if construction throws, nothing is shown.
     */
    public final void showGame()
    {
        if (game != null)
        {
            game.startThread();
            game.showNotify();
        }
        else
        {
            try
            {
                game = new GameScreen(this);
            }
            catch (Exception e)
            {
                return;
            }

            display = Display.getDisplay(this);
            display.setCurrent(game);
            game.setPendingAction(0);
            game.startThread();
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
