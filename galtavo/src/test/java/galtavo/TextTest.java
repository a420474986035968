/*
 * Tests galtavo's text tools. These cover regexes with named groups in both (?<name>) and
 * (?P<name>) syntax feeding substitution templates, and the BMWu multi-pattern byte search checked
 * against a brute-force scan. They also cover unit parsing and human-readable sizes, ropes, an
 * indenting pretty printer, Latin-1 and char-array sequences, and big-endian writes. The search
 * tests draw random text from only four letters so that matches are frequent. They compare every
 * reported start, and in the second test also which pattern matched, with a naive scan over all
 * positions.
 */
package galtavo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import galtavo.lang.CharArraySequence;
import galtavo.lang.DiscreteUnit;
import galtavo.lang.UncheckedLatin1CharSequence;
import galtavo.lang.UnsafeBits;
import galtavo.text.NamedTemplate;
import galtavo.text.PrettyPrinter;
import galtavo.text.Rope;
import galtavo.text.Subs;
import galtavo.text.regex.NamedCapture;
import galtavo.text.regex.NamedMatcher;
import galtavo.text.regex.NamedPattern;
import galtavo.text.search.multi.BMWu;
import galtavo.text.search.multi.MultiMatcher;

/** Named-group regex and templates, multi-pattern search, units, ropes, pretty printing. */
class TextTest {

    @Test
    void namedGroupsFeedTemplates() {
        // Both named-group spellings are accepted in one pattern, and the template refers to the
        // groups by name as \<name>.
        NamedPattern p = NamedPattern.compile("(?<user>\\w+)@(?P<host>[\\w.]+)");
        NamedTemplate t = NamedTemplate.parse("\\<host>:\\<user>");
        // subs rewrites only the first match and keeps the text around it.
        assertThat(Subs.subs("mail alice@example.org now", p, t, null)).isEqualTo("mail example.org:alice now");
        assertThat(Subs.subsAll("a@x, b@y.z", p, t, null)).isEqualTo("x:a, y.z:b");
        // With no match the result is null rather than the unchanged input.
        assertThat(Subs.subs("no address", p, t, null)).isNull();
        // A numeric reference \1 indexes the given array, picking "one".
        assertThat(NamedTemplate.parse("<\\1>").expand(new String[] {"zero", "one"}, "?")).isEqualTo("<one>");
        // An index past the array's end expands to the default "?".
        assertThat(NamedTemplate.parse("<\\7>").expand(new String[] {"zero"}, "?")).isEqualTo("<?>");
    }

    @Test
    void capturesOfAMatchNotAtTheStart() {
        NamedMatcher m = NamedPattern.compile("(?<k>\\w+)=(?<v>\\w*)").matcher("xx key=value");
        assertThat(m.find()).isTrue();
        NamedCapture v = m.capture("v");
        assertThat(v.group()).isEqualTo("value");
        // Offsets are into the whole input, not the match: "xx key=" is 7 characters, so "value"
        // spans 7..12.
        assertThat(v.start()).isEqualTo(7);
        assertThat(v.end()).isEqualTo(12);
        assertThat(m.capture("k").group()).isEqualTo("key");
        // group(name) agrees with the group of capture(name).
        assertThat(m.group("k")).isEqualTo("key");
    }

    @Test
    void namedGroupsInsideAGroupAndAfterABracketParen() {
        // The outer unnamed group comes before k in group numbering. The "(" inside the class [(]
        // opens no group, so the name v must still reach the right group.
        NamedMatcher m = NamedPattern.compile("((?<k>\\w+))[(](?<v>\\w*)").matcher("key(value");
        assertThat(m.find()).isTrue();
        assertThat(m.group("k")).isEqualTo("key");
        assertThat(m.group("v")).isEqualTo("value");
    }

    @Test
    void multiPatternSearchFindsWhatANaiveScanFinds() {
        Random rnd = new Random(42);
        byte[] text = new byte[3000];
        // A fixed seed gives the same 3000 bytes over 'a'..'d' on every run.
        for (int i = 0; i < text.length; i++) text[i] = (byte) ('a' + rnd.nextInt(4));
        byte[][] pats = {bytes("abca"), bytes("dd"), bytes("bcdab"), bytes("cccb"), bytes("adb")};
        // Collects every start where any pattern matches. The set merges starts shared by several
        // patterns.
        TreeSet<Integer> naive = new TreeSet<>();
        for (int i = 0; i < text.length; i++)
            for (byte[] p : pats)
                if (i + p.length <= text.length && new String(text, i, p.length).equals(new String(p)))
                    naive.add(i);
        TreeSet<Integer> found = new TreeSet<>();
        MultiMatcher m = BMWu.of(pats.clone()).matcher(text);
        while (m.find()) {
            // Each reported span must hold exactly the bytes of the pattern reported with it.
            assertThat(new String(text, m.patternInit(), m.patternEnd() - m.patternInit()))
                .isEqualTo(new String(m.pattern()));
            found.add(m.patternInit());
        }
        // isNotEmpty guards against two empty sets passing the equality check.
        assertThat(found).isNotEmpty().isEqualTo(naive);

        MultiMatcher mono = BMWu.of(new byte[][] {bytes("x"), bytes("yz")}).matcher(bytes("axbyzx"));
        StringBuilder sb = new StringBuilder();
        while (mono.find()) sb.append(mono.patternInit()).append(new String(mono.pattern())).append(' ');
        // Patterns of lengths 1 and 2 mixed: x at 1, yz at 3, x at 5 in "axbyzx".
        assertThat(sb.toString()).isEqualTo("1x 3yz 5x ");
    }

    @Test
    void multiPatternSearchWithOneBytePatternsFindsEveryMatch() {
        // "d" and "b" are one-byte patterns; the longer ones put shifts above one in the tables.
        Random rnd = new Random(7);
        byte[] text = new byte[3000];
        for (int i = 0; i < text.length; i++) text[i] = (byte) ('a' + rnd.nextInt(4));
        byte[][] pats = {bytes("d"), bytes("abca"), bytes("bcdab"), bytes("cab"), bytes("b")};
        // Keys hold both the start and the pattern, so two patterns matching at one start must
        // both be reported.
        TreeSet<String> naive = new TreeSet<>();
        for (int i = 0; i < text.length; i++)
            for (byte[] p : pats)
                if (i + p.length <= text.length && new String(text, i, p.length).equals(new String(p)))
                    naive.add(i + ":" + new String(p));
        TreeSet<String> found = new TreeSet<>();
        MultiMatcher m = BMWu.of(pats.clone()).matcher(text);
        while (m.find()) found.add(m.patternInit() + ":" + new String(m.pattern()));
        assertThat(found).isEqualTo(naive);

        // A match of "ab" ends on the byte that "b" matches alone; "cab" starts at the text start.
        MultiMatcher both = BMWu.of(new byte[][] {bytes("b"), bytes("ab"), bytes("cab")}).matcher(bytes("cab"));
        TreeSet<String> at = new TreeSet<>();
        while (both.find()) at.add(both.patternInit() + ":" + new String(both.pattern()));
        // All three matches end on the last byte and each is reported on its own.
        assertThat(at).containsExactly("0:cab", "1:ab", "2:b");

        // Searching from offset 1, the "xyz" that starts before it is not reported.
        MultiMatcher inner = BMWu.of(new byte[][] {bytes("b"), bytes("xyz")}).matcher(bytes("xyzb"), 1, 4);
        at.clear();
        while (inner.find()) at.add(inner.patternInit() + ":" + new String(inner.pattern()));
        assertThat(at).containsExactly("3:b");
    }

    /**
     * US_ASCII gives one byte per character, so the byte offsets above match string offsets.
     */
    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    @Test
    void unitsRopesAndPrettyPrinting() {
        // KiB is binary: 5 * 1024 = 5120.
        assertThat(DiscreteUnit.BYTES.parse("5 KiB")).isEqualTo(5120);
        // A bare M is also taken as binary: 1.5 * 1024 * 1024 = 1572864.
        assertThat(DiscreteUnit.BYTES.parse("1.5M")).isEqualTo(1536 * 1024);
        assertThat(DiscreteUnit.BYTES.parse("42")).isEqualTo(42);
        // An unknown unit name throws instead of being ignored.
        assertThatThrownBy(() -> DiscreteUnit.BYTES.parse("3 parsecs")).isInstanceOf(IllegalArgumentException.class);
        // humanSize divides by powers of 1000 and uses lowercase prefixes. 1500 is 1.5k, 999 stays
        // bare, and 2,000,000 prints as "2m" with no ".0".
        assertThat(DiscreteUnit.BYTES.humanSize(1500)).isEqualTo("1.5kB");
        assertThat(DiscreteUnit.BYTES.humanSize(999)).isEqualTo("999");
        assertThat(DiscreteUnit.BYTES.humanSize(2_000_000)).isEqualTo("2mB");
        // The sign is kept in front: -2,340,000,000 is -2.34 g.
        assertThat(DiscreteUnit.BYTES.humanSize(-2_340_000_000L)).isEqualTo("-2.34gB");

        Rope r = Rope.of(Rope.of("Hello, "), Rope.of(Rope.of("big "), Rope.of("world")));
        // The leaves add up: 7 + 4 + 5 = 16.
        assertThat(r.length()).isEqualTo(16);
        assertThat(r.toString()).isEqualTo("Hello, big world");
        // Index 8 is past the 7-character first leaf, at the "i" of "big ".
        assertThat(r.charAt(8)).isEqualTo('i');
        // The slice 5..13 spans all three leaves: ", " from the first, "big " and "wo" from the
        // nested ones.
        assertThat(r.subSequence(5, 13).toString()).isEqualTo(", big wo");
        assertThat(r.equals((CharSequence) "Hello, big world")).isTrue();
        // An end of 17 is past the length 16 and throws.
        assertThatThrownBy(() -> r.subSequence(3, 17)).isInstanceOf(IndexOutOfBoundsException.class);

        PrettyPrinter pp = PrettyPrinter.collecting();
        // in() indents lines started after println by two spaces, and out() drops that back to
        // zero before "]".
        pp.print("list[").in().println().print("a,").println().print("b").out().println().print("]");
        assertThat(pp.toString()).isEqualTo("list[\n  a,\n  b\n]");
        // A single char takes a column as a one-char string does.
        PrettyPrinter aligned = PrettyPrinter.collecting();
        // on() fixes the indent at the current column, which is 1 after '[', so "b" gets one
        // space.
        aligned.print('[').on().print("a").println().print("b").out();
        assertThat(aligned.toString()).isEqualTo("[a\n b");
        // printf returns the printer itself, so toString can be chained onto it.
        assertThat(PrettyPrinter.collecting().printf(Locale.ROOT, "%d-%s", 7, "x").toString()).isEqualTo("7-x");

        byte[] latin = "ñandú".getBytes(StandardCharsets.ISO_8859_1);
        // ISO-8859-1 stores one byte per character, so slice 1..4 of "ñandú" is "and".
        CharSequence cs = UncheckedLatin1CharSequence.of(latin).subSequence(1, 4);
        assertThat(cs.toString()).isEqualTo("and");
        assertThat(cs.length()).isEqualTo(3);
        // The length itself is past the end, also for a slice of a longer array.
        assertThatThrownBy(() -> CharArraySequence.of("ñandú".toCharArray(), 1, 4).charAt(3))
            .isInstanceOf(IllegalArgumentException.class);
        // A short written big-endian under the 32-bit name takes all four bytes.
        byte[] word = {9, 9, 9, 9};
        // The short is widened to 32 bits, so the two high bytes are written as 0.
        UnsafeBits.be32(word, 0, (short) 0x1234);
        assertThat(word).containsExactly(0, 0, 0x12, 0x34);
        UnsafeBits.be16(word, 0, (short) 0x5678);
        // Writing and reading 16 bits round-trips through the first two bytes.
        assertThat(UnsafeBits.be16(word, 0)).isEqualTo(0x5678);
    }
}
