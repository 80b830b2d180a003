import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the game's packs: a little-endian 16-bit entry count, count + 1 little-endian 32-bit
 * offsets into the data that follows, then the entries back to back. One pack is open at a time.
 * An entry can then be read as a stream of length-prefixed arrays with beginRead.
 */
final class ResourceArchive
{
    static int[] entryOffsets;
    static byte[] packData;

    static byte[] readBuffer;
    static int readPos;

    /**
     * Opens the pack and reads its table; with loadData the entries are read too, so that
     * readEntry can hand them out. Returns false when the pack is not there.
     */
    static boolean open(String name, boolean loadData)
    {
        // Closing first means a failed open leaves no earlier pack behind.
        close();
        InputStream in = ResourceArchive.class.getResourceAsStream(name);
        if (in == null) {
            return false;
        }
        try
        {
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedByte() + (data.readUnsignedByte() << 8);
            // The last offset marks the end of the data, so entry i runs from offset i to offset i
            // + 1: offsets 0, 10, 10 give 10 bytes and then an empty entry.
            entryOffsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                entryOffsets[i] = data.readUnsignedByte() | data.readUnsignedByte() << 8 | data.readUnsignedByte() << 16 | data.readUnsignedByte() << 24;
            }
            if (loadData) {
                // Offsets count from the first byte after the table.
                packData = new byte[entryOffsets[count]];
                data.readFully(packData);
            }
            data.close();
        }
        catch (Exception e)
        {
            // A read error drops the half-read table too.
            close();
            return false;
        }
        return true;
    }

    /**
     * Returns a copy of entry index of the open pack; an empty entry gives an empty array.
     */
    static byte[] readEntry(int index, boolean unused)
    {
        // This needs a pack opened with loadData, since only then is packData read.
        byte[] entry = new byte[entryOffsets[index + 1] - entryOffsets[index]];
        System.arraycopy(packData, entryOffsets[index], entry, 0, entry.length);
        return entry;
    }

    /**
     * Closing a pack that is not open does nothing.
     */
    static void close()
    {
        entryOffsets = null;
        packData = null;
    }

    static void beginRead(byte[] entry)
    {
        // Read state is static, so only one entry can be read at a time.
        readBuffer = entry;
        readPos = 0;
    }

    private static int readCount()
    {
        return (readBuffer[readPos++] & 0xFF) + ((readBuffer[readPos++] & 0xFF) << 8);
    }

    /**
     * Reads a 16-bit count, then that many little-endian 16-bit values.
     */
    static short[] readShorts()
    {
        short[] values = new short[readCount()];
        for (int i = 0; i < values.length; i++) {
            // Bytes 34 12 give 0x1234, and values above 0x7FFF come out negative.
            values[i] = (short) ((readBuffer[readPos++] & 0xFF) + ((readBuffer[readPos++] & 0xFF) << 8));
        }
        return values;
    }

    /**
     * Reads a 16-bit count, then that many bytes.
     */
    static byte[] readBytes()
    {
        byte[] values = new byte[readCount()];
        System.arraycopy(readBuffer, readPos, values, 0, values.length);
        readPos += values.length;
        return values;
    }

    static void endRead()
    {
        readBuffer = null;
    }
}
