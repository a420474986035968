/*
 * Round-trip and edge-case tests for the library's CSV, tar, zip-URL and stream helpers, each
 * building its input in memory or under a JUnit temporary directory. CSVOut output is fed back to
 * CSV, which reads through a selectRow, read, advance cycle. The tarEntry helpers assemble tar
 * archives byte by byte as 512-byte ustar headers with a checksum, and TarReader reads them back.
 * The zip test reaches its entry through a URL handler named by a system property; the remaining
 * tests check skip, limit, digest, difference and truncation behaviour of stream wrappers.
 */
package galtavo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import galtavo.arch.tar.TarEntry;
import galtavo.arch.tar.TarReader;
import galtavo.io.ConcatInputStream;
import galtavo.io.DigestStreamInspector;
import galtavo.io.InspectedInputStream;
import galtavo.io.LimitInputStream;
import galtavo.io.LimitedWriter;
import galtavo.io.RandomTreeCreator;
import galtavo.io.SeekAccuracy;
import galtavo.io.SeekableInputStream;
import galtavo.io.StreamTrait;
import galtavo.io.TypedFile;
import galtavo.io.csv.CSV;
import galtavo.io.csv.CSVFormatException;
import galtavo.io.csv.CSVOut;

/** CSV read/write, tar reading and zip: URLs, stream helpers. */
class IOTest {

    /**
     * JUnit injects a fresh temporary directory per test; the zip and random-tree tests write
     * under it.
     */
    @TempDir Path dir;

    @Test
    void csvWrittenIsReadBack() throws IOException {
        StringWriter w = new StringWriter();
        // The text is checked only after the try block, once the CSVOut has been closed.
        try (CSVOut out = new CSVOut(w)) {
            out.record("name", "note");
            // This field holds a quote, a comma and a newline, so it is written quoted with each
            // inner quote doubled, as the expected text shows.
            out.record("a", "say \"hi\", then\nleave");
            // An empty last field gives a trailing comma before the line end, not a quoted empty
            // string.
            out.record("b", "");
        }
        assertThat(w.toString()).isEqualTo("name,note\na,\"say \"\"hi\"\", then\nleave\"\nb,\n");

        CSV csv = new CSV(new StringReader(w.toString()));
        assertThat(csv.selectRow()).isTrue();
        // The header row's values become names, which fieldMapping later turns into the argument
        // getString takes.
        csv.considerFieldNames();
        // Every row is handled between selectRow and advance, in that order.
        csv.advance();
        assertThat(csv.selectRow()).isTrue();
        assertThat(csv.getString(csv.fieldMapping().get("note"))).isEqualTo("say \"hi\", then\nleave");
        csv.advance();
        assertThat(csv.selectRow()).isTrue();
        assertThat(csv.getAll()).containsExactly("b", "");
        csv.advance();
        // After the last row selectRow returns false rather than throwing.
        assertThat(csv.selectRow()).isFalse();

        // Text after a closing quote and before the comma is malformed; the error appears when the
        // row is selected, not at construction.
        CSV bad = new CSV(new StringReader("\"a\"x,b\n"));
        assertThatThrownBy(bad::selectRow).isInstanceOf(CSVFormatException.class);
    }

    @Test
    void csvDefaultsStandForFieldsMissingFromTheRow() throws IOException {
        // The second row has one field while the first has three.
        CSV csv = new CSV(new StringReader("a,b,c\nx\n"));
        assertThat(csv.selectRow()).isTrue();
        csv.advance();
        assertThat(csv.selectRow()).isTrue();
        // The third field of the longer first row does not show through.
        assertThat(csv.getString(2, "NULL", "none")).isEqualTo("none");
        // With the same arguments the float reader also returns its default, -1.
        assertThat(csv.getFloat(2, "NULL", -1f)).isEqualTo(-1f);
    }

    @Test
    void tarEntriesAreReadInOrder() throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        // Five bytes of data take one 512-byte block after the header, padded with 507 zeros.
        tarEntry(tar, "dir/a.txt", "hello");
        // An ignored extension header is skipped together with its data.
        tarEntry(tar, "PaxHeaders/b.bin", "30 mtime=1797481069.456429605\n", 'x');
        // 700 bytes need two data blocks: 700 % 512 is 188, so 324 pad bytes follow.
        tarEntry(tar, "b.bin", "x".repeat(700));
        // Two all-zero blocks end the archive, which is why the third next() returns null.
        tar.write(new byte[1024]);

        TarReader r = new TarReader(new ByteArrayInputStream(tar.toByteArray()));
        TarEntry a = r.next();
        assertThat(a.getMeta().getName()).isEqualTo("dir/a.txt");
        assertThat(a.getMeta().getSize()).isEqualTo(5);
        // The header's "0000644" is read as an octal mode, 0644, which is 420 in decimal.
        assertThat(a.getMeta().getMode()).isEqualTo(0644);
        // The first entry is left unread: next() skips its data and padding.
        TarEntry b = r.next();
        assertThat(b.getMeta().getName()).isEqualTo("b.bin");
        // A reset gives back the bytes read since the mark.
        b.getData().mark(10);
        b.getData().read();
        b.getData().reset();
        // The entry data must hold exactly its 700 bytes, with none of the padding.
        assertThat(new String(StreamTrait.all(b.getData()), StandardCharsets.US_ASCII)).isEqualTo("x".repeat(700));
        assertThat(r.next()).isNull();
    }

    private static void tarEntry(ByteArrayOutputStream out, String name, String data) throws IOException {
        // Regular-file entries use the type flag '0'.
        tarEntry(out, name, data, '0');
    }

    /**
     * Lays out the standard ustar header fields: name at 0, mode 100, uid 108, gid 116, size 124,
     * mtime 136, checksum 148, type flag 156, magic and version 257. The data and zero padding to
     * the next 512-byte boundary follow.
     */
    private static void tarEntry(ByteArrayOutputStream out, String name, String data, char type) throws IOException {
        byte[] h = new byte[512];
        put(h, 0, name);
        put(h, 100, "0000644\0");
        put(h, 108, "0000000\0");
        put(h, 116, "0000000\0");
        // The size is eleven octal digits plus NUL: 5 gives 00000000005 and 700 gives 00000001274.
        put(h, 124, String.format("%011o\0", data.length()));
        put(h, 136, "14000000000\0");
        // The checksum is computed with its own eight bytes counted as spaces, so they are set
        // before summing.
        put(h, 148, "        ");
        h[156] = (byte) type;
        put(h, 257, "ustar\0" + "00");
        int sum = 0;
        // Adds each header byte as unsigned.
        for (byte x : h) sum += x & 0xff;
        // Six octal digits, a NUL and a space fill the eight checksum bytes, replacing the
        // placeholder spaces.
        put(h, 148, String.format("%06o\0 ", sum));
        out.write(h);
        out.write(data.getBytes(StandardCharsets.US_ASCII));
        // The outer % 512 stops data that fills whole blocks from getting a full extra block: 512
        // bytes give 0 padding, not 512.
        out.write(new byte[(512 - data.length() % 512) % 512]);
    }

    private static void put(byte[] h, int off, String s) {
        byte[] bs = s.getBytes(StandardCharsets.US_ASCII);
        // Bytes of the field past the string's length stay zero.
        System.arraycopy(bs, 0, h, off, bs.length);
    }

    @Test
    void zipUrlsReadOneEntry() throws IOException {
        Path zip = dir.resolve("t.zip");
        // Closing the ZipOutputStream finishes the archive before the URL reads it.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("d/e.txt"));
            z.write("zipped".getBytes(StandardCharsets.US_ASCII));
        }
        // The JDK looks up URL scheme handlers in the packages listed in this property, so the
        // zip: scheme resolves there.
        System.setProperty("java.protocol.handler.pkgs", "galtavo.io.protocol");
        // The text before ! is the archive URL and the text after it the entry name.
        URL url = new URL("zip:file:" + zip + "!d/e.txt");
        try (InputStream in = url.openStream()) {
            assertThat(new String(in.readAllBytes(), StandardCharsets.US_ASCII)).isEqualTo("zipped");
        }
        // A missing entry fails with an IOException that names the entry.
        assertThatThrownBy(() -> new URL("zip:file:" + zip + "!missing").openStream())
            .isInstanceOf(IOException.class).hasMessageContaining("missing");
        // A URL with no ! names no entry and fails as well.
        assertThatThrownBy(() -> new URL("zip:file:" + zip).openStream()).isInstanceOf(IOException.class);
    }

    @Test
    void randomTreesReportDirectoriesAsDirectories() throws IOException {
        Path root = dir.resolve("tree");
        Collection<TypedFile> made = new RandomTreeCreator().filesPerDir(1).dirsPerDir(1).dirFading(0).create(root, true);
        // The expected set holds the root's file and directory plus the file inside that
        // directory, each tagged as file or directory.
        assertThat(made).containsExactlyInAnyOrder(TypedFile.file(root.resolve("file-0")),
            TypedFile.dir(root.resolve("dir-0")), TypedFile.file(root.resolve("dir-0/file-0")));
    }

    @Test
    void concatSkipGoesOnToTheNextStream() throws IOException {
        InputStream cat = new ConcatInputStream(List.<InputStream>of(
            new ByteArrayInputStream("abc".getBytes()), new ByteArrayInputStream("defgh".getBytes())).iterator());
        // skip(4) stops at the end of the first stream and returns 3; skip(1) then passes "d" in
        // the second.
        assertThat(cat.skip(4)).isEqualTo(3);
        assertThat(cat.skip(1)).isEqualTo(1);
        assertThat(cat.read()).isEqualTo('e');
    }

    @Test
    void streamHelpers() throws Exception {
        // The empty middle stream is passed over without ending the concatenation.
        InputStream cat = new ConcatInputStream(List.<InputStream>of(
            new ByteArrayInputStream("abc".getBytes()), new ByteArrayInputStream(new byte[0]),
            new ByteArrayInputStream("defgh".getBytes())).iterator());
        DigestStreamInspector md5 = new DigestStreamInspector(MessageDigest.getInstance("MD5"));
        // The limit sits outside the inspector, and the digest matches only the six bytes the
        // limit lets through.
        InputStream in = new LimitInputStream(6, new InspectedInputStream(cat, md5));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy returns the number of bytes copied.
        assertThat(StreamTrait.copy(out, in)).isEqualTo(6);
        assertThat(out.toString()).isEqualTo("abcdef");
        assertThat(md5.digest()).isEqualTo(MessageDigest.getInstance("MD5").digest("abcdef".getBytes()));
        // Skipped bytes count against the limit too.
        InputStream lim = new LimitInputStream(6, new ByteArrayInputStream("abcdefgh".getBytes()));
        assertThat(lim.skip(2)).isEqualTo(2);
        // After skipping 2 of the 6 allowed bytes, 4 remain: "cdef".
        assertThat(new String(lim.readAllBytes())).isEqualTo("cdef");

        // The result is the zero-based offset of the first differing byte, here 'd' against 'X' at
        // 3.
        assertThat(StreamTrait.firstDifference(new ByteArrayInputStream("abcdef".getBytes()),
            new ByteArrayInputStream("abcXef".getBytes()))).isEqualTo(3);
        // Across chunks the offset of the earlier rounds is added.
        assertThat(StreamTrait.firstDifference(2, new ByteArrayInputStream("abcdef".getBytes()),
            new ByteArrayInputStream("abcdeX".getBytes()))).isEqualTo(5);
        // Equal streams give -1.
        assertThat(StreamTrait.firstDifference(new ByteArrayInputStream("abc".getBytes()),
            new ByteArrayInputStream("abc".getBytes()))).isEqualTo(-1);
        // When one stream ends first, the offset is the shorter length, 2.
        assertThat(StreamTrait.firstDifference(new ByteArrayInputStream("abc".getBytes()),
            new ByteArrayInputStream("ab".getBytes()))).isEqualTo(2);

        // A stream never marked cannot be reset.
        SeekableInputStream seekable = new SeekableInputStream() {
            // pos starts at 3, so the stream has a position but no mark.
            long pos = 3;
            @Override public int read() { return -1; }
            @Override public int read(byte[] bs, int off, int len) { return -1; }
            @Override public long size() { return 10; }
            @Override public long position() { return pos; }
            @Override public long seek(SeekAccuracy accur, long position) { return pos = position; }
            @Override public long drySeek(SeekAccuracy accur, long position) { return position; }
        };
        assertThatThrownBy(seekable::reset).isInstanceOf(IOException.class).hasMessage("Not marked");

        StringWriter sw = new StringWriter();
        // A limit of 10 on 11 characters keeps 7 and appends "...", ending at exactly 10.
        try (LimitedWriter lw = new LimitedWriter(sw, 10)) {
            lw.write("abcdefghijk");
        }
        assertThat(sw.toString()).isEqualTo("abcdefg...");
        // Below the ellipsis length the text is cut with no ellipsis.
        StringWriter cut = new StringWriter();
        // With a limit of 2, "abc" is cut to its first two characters.
        try (LimitedWriter lw = new LimitedWriter(cut, 2)) {
            lw.write("abc");
        }
        assertThat(cut.toString()).isEqualTo("ab");
    }
}
