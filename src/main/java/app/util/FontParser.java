/*
 * Finds a font's display name by reading the file directly: parseFontName checks the header,
 * follows a collection to its first font and walks the table directory to the 'name' table, then
 * readName scans that table's records. A full name is preferred and a family name is the fallback.
 * Any read error or unknown header gives null, and the file is closed on every path.
 */
package app.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Reads the name of a TrueType/OpenType font (or the first font of a collection)
 * from its 'name' table.
 */
public class FontParser {

    private static final int NAME_FAMILY = 1;
    private static final int NAME_FULL = 4;

    /**
     * @return the font's full name (or family name), null when the file is not a font
     */
    public String parseFontName(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            // Twelve bytes are the smallest header that holds a tag, a table count and the first
            // directory fields.
            if (file.length() < 12) {
                return null;
            }
            long fontStart = 0;
            int tag = file.readInt();
            if (tag == 0x74746366) { // "ttcf": a collection, take the first font
                file.seek(12);
                // The offset is unsigned 32-bit, so masking keeps offsets above 2 GB from turning
                // negative.
                fontStart = file.readInt() & 0xffffffffL;
                file.seek(fontStart);
                tag = file.readInt();
            }
            if (tag != 0x00010000 && tag != 0x4f54544f && tag != 0x74727565) { // 1.0, "OTTO", "true"
                return null;
            }
            // The table count follows the tag directly.
            int numTables = file.readUnsignedShort();
            for (int i = 0; i < numTables; i++) {
                // Directory entries are 16 bytes each, after a 12-byte header counted from the
                // font's start. For example, entry 2 of a plain font is at byte 44.
                file.seek(fontStart + 12 + 16L * i);
                int tableTag = file.readInt();
                file.readInt(); // checksum
                // Table offsets are taken from the start of the file, including in a collection.
                long offset = file.readInt() & 0xffffffffL;
                if (tableTag == 0x6e616d65) { // "name"
                    return readName(file, offset);
                }
            }
            return null;
        } catch (IOException e) {
            // Short or truncated files end here through EOFException.
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }

    private String readName(RandomAccessFile file, long tableOffset) throws IOException {
        // Skipping the 2-byte format field leaves the record count and the string storage offset,
        // which counts from the table's start.
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        long storage = tableOffset + file.readUnsignedShort();
        String family = null;
        for (int i = 0; i < count; i++) {
            // Name records are 12 bytes each, after a 6-byte table header.
            file.seek(tableOffset + 6 + 12L * i);
            int platformId = file.readUnsignedShort();
            file.readUnsignedShort(); // encoding
            file.readUnsignedShort(); // language
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            if ((nameId != NAME_FULL && nameId != NAME_FAMILY) || length == 0) {
                continue;
            }
            byte[] data = new byte[length];
            file.seek(storage + offset);
            file.readFully(data);
            // Platform 1 strings are single-byte. All others are read as big-endian UTF-16.
            String name = new String(data, Charset.forName(platformId == 1 ? "ISO-8859-1" : "UTF-16BE")).trim();
            if (name.length() == 0) {
                continue;
            }
            // The first nonempty full name returns at once. Only the first nonempty family name is
            // kept, for use when no full name exists.
            if (nameId == NAME_FULL) {
                return name;
            }
            if (family == null) {
                family = name;
            }
        }
        return family;
    }
}
