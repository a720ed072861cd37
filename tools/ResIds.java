/*
 * Build step: packs src/main/res with Debian's aapt, then mends the type ids. aapt always gives
 * the "attr" type the id 0x01, so the drawable, string and style types come out one id higher
 * than the fixed ids in R.java (drawable 0x7f01, string 0x7f02, style 0x7f03). This rewrites
 * resources.arsc so that every type moves down by one and the empty attr type is dropped, and
 * moves the compiled manifest's references with them.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class ResIds {
    /**
     * Takes four arguments in order: manifest, resource folder, include path for -I, and output
     * APK. aapt writes the APK, which is then read whole into memory and rewritten in place with
     * both fixes.
     */
    public static void main(String[] args) throws Exception {
        Path apk = Paths.get(args[3]);
        Files.createDirectories(apk.getParent());
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", args[0], "-S", args[1],
                "-I", args[2], "-F", args[3]).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Every entry is read before the same file is overwritten; LinkedHashMap keeps the entries
        // in their order.
        LinkedHashMap<ZipEntry, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e, in.readAllBytes());
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<ZipEntry, byte[]> me : entries.entrySet()) {
                byte[] data = me.getValue();
                if (me.getKey().getName().equals("resources.arsc")) data = fix(data);
                // fixXml edits the array in place, so data needs no reassignment.
                if (me.getKey().getName().equals("AndroidManifest.xml")) fixXml(data);
                ZipEntry e = new ZipEntry(me.getKey().getName());
                // Stored entries need their size and CRC set before putNextEntry, and fix changes
                // the length, so both are computed from the new bytes.
                if (me.getKey().getMethod() == ZipEntry.STORED) {
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setCrc(crc.getValue());
                }
                out.putNextEntry(e);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    /**
     * Copies the table header, then each top-level chunk; only chunks of type 0x0200, which hold
     * the type-name pool and the type chunks, are rebuilt. b wraps arsc itself, so the puts and
     * byte edits below change arsc, and the later copies from arsc carry those changes.
     */
    static byte[] fix(byte[] arsc) {
        ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = b.getShort(2) & 0xffff;
        out.write(arsc, 0, pos);
        while (pos < arsc.length) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type != 0x0200) { out.write(arsc, pos, size); pos += size; continue; }
            int head = b.getShort(pos + 2) & 0xffff;
            int types = pos + b.getInt(pos + 268);
            // Refuses a table whose first type name is not attr, such as one already mended, so
            // ids are never shifted twice.
            if (!"attr".equals(firstString(b, types))) throw new IllegalStateException("first type is not attr");
            int count = b.getInt(types + 8), offs = types + (b.getShort(types + 2) & 0xffff);
            int first = b.getInt(offs);
            // Rotates the type-name offsets by one place: attr, drawable, string, style becomes
            // drawable, string, style, attr, matching the ids lowered below.
            for (int i = 0; i < count - 1; i++) b.putInt(offs + 4 * i, b.getInt(offs + 4 * i + 4));
            b.putInt(offs + 4 * (count - 1), first);
            ByteArrayOutputStream pkg = new ByteArrayOutputStream();
            int c = pos + head;
            while (c < pos + size) {
                int t = b.getShort(c) & 0xffff, s = b.getInt(c + 4);
                // In chunks of type 0x0201 and 0x0202 the byte at offset 8 is the type id. Chunks
                // with id 1 are dropped, and every other id drops by one, so 2 becomes 1.
                if (t == 0x0201 || t == 0x0202) {
                    int id = arsc[c + 8] & 0xff;
                    if (id == 1) { c += s; continue; }
                    arsc[c + 8] = (byte) (id - 1);
                }
                pkg.write(arsc, c, s);
                c += s;
            }
            byte[] h = Arrays.copyOfRange(arsc, pos, pos + head);
            // The package shrinks by the dropped chunks, so its size field at offset 4 is
            // rewritten; the whole table's size is fixed the same way at the end.
            ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).putInt(4, head + pkg.size());
            out.write(h, 0, head);
            out.write(pkg.toByteArray(), 0, pkg.size());
            pos += size;
        }
        byte[] r = out.toByteArray();
        ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).putInt(4, r.length);
        return r;
    }

    /** Moves the app's own references (0x7fTTxxxx) in a compiled XML file down by one type. */
    static void fixXml(byte[] xml) {
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        // Walks the chunks by their sizes and scans only those of type 0x0102; each holds n
        // fixed-size records starting at the offset given in its extension.
        for (int c = b.getShort(2) & 0xffff; c < xml.length; c += b.getInt(c + 4)) {
            if ((b.getShort(c) & 0xffff) != 0x0102) continue;
            int ext = c + (b.getShort(c + 2) & 0xffff);
            int at = ext + (b.getShort(ext + 8) & 0xffff), size = b.getShort(ext + 10) & 0xffff;
            for (int i = 0, n = b.getShort(ext + 12) & 0xffff; i < n; i++, at += size) {
                int data = b.getInt(at + 16);
                // A record whose byte 15 is 1 and whose value has 0x7f as its top byte is taken as
                // an app reference. Subtracting 0x10000 lowers its type byte, so 0x7f020001
                // becomes 0x7f010001.
                if (xml[at + 15] == 0x01 && (data >>> 24) == 0x7f) b.putInt(at + 16, data - 0x10000);
            }
        }
    }

    /** Reads string 0 of a string pool (UTF-8 or UTF-16). */
    static String firstString(ByteBuffer b, int pool) {
        // Flag 0x100 marks UTF-8. The string lies at the strings start plus entry 0 of the offset
        // table that follows the header.
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        int at = pool + b.getInt(pool + 20) + b.getInt(pool + (b.getShort(pool + 2) & 0xffff));
        if (utf8) {
            // In UTF-8 the second byte holds the byte length; in UTF-16 the first 16-bit word
            // holds the length in chars.
            int n = b.get(at + 1) & 0x7f;
            return new String(b.array(), at + 2, n, java.nio.charset.StandardCharsets.UTF_8);
        }
        int n = b.getShort(at) & 0x7fff;
        return new String(b.array(), at + 2, n * 2, java.nio.charset.StandardCharsets.UTF_16LE);
    }
}
