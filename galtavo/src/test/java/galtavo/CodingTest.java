package galtavo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

import galtavo.io.coding.Base16;
import galtavo.io.coding.Base64;
import galtavo.io.coding.JSONStrCoding;
import galtavo.io.coding.URLCoding;
import galtavo.io.coding.Z85;
import galtavo.io.escape.CStringLike;
import galtavo.io.escape.Muelo;
import galtavo.io.escape.SQLStringLike;

/** Binary-to-text codings and escapes. */
class CodingTest {

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    @Test
    void binaryToTextCodingsMatchTheStandardsAndRoundTrip() {
        byte[] bs = utf8("Hello, World!?");
        assertThat(Base16.encodeStr(bs)).isEqualTo("48656C6C6F2C20576F726C64213F");
        assertThat(Base16.decode("48656c6c6f2C20576F726C64213F")).isEqualTo(bs);
        // A lone last digit gets a byte of its own.
        assertThat(Base16.decode("abc")).isEqualTo(new byte[] {(byte) 0xab, 0x0c});
        assertThat(Base16.LOWER.from(utf8("abc"))).isEqualTo(new byte[] {(byte) 0xab, 0x0c});

        byte[] rnd = new byte[100];
        new Random(7).nextBytes(rnd);
        for (int n = 0; n <= 5; n++) {
            byte[] part = java.util.Arrays.copyOf(rnd, 95 + n);
            String std = java.util.Base64.getEncoder().encodeToString(part);
            assertThat(Base64.Generator.PADDING.coding().toString(part)).isEqualTo(std);
            assertThat(Base64.Generator.PADDING.coding().from(std)).isEqualTo(part);
            assertThat(Base64.Generator.MINIMAL.coding().toString(part)).isEqualTo(std.replace("=", ""));
        }
        assertThatThrownBy(() -> Base64.Generator.PADDING.coding().from("ab*d"))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> Base64.Generator.PADDING.coding().from("Zg=a"))
            .isInstanceOf(IllegalArgumentException.class);

        // The example of the Z85 specification.
        byte[] z = {(byte) 0x86, 0x4F, (byte) 0xD2, 0x6F, (byte) 0xB5, 0x59, (byte) 0xF7, 0x5B};
        assertThat(Z85.encodeStr(z)).isEqualTo("HelloWorld");
        assertThat(Z85.decode("HelloWorld")).isEqualTo(z);
    }

    @Test
    void paddedGroupsMayFollowEachOther() {
        // "Zg==" decodes to "f" and "Zm8=" to "fo"; only the trailing pad is cut before decoding.
        assertThat(Base64.Generator.PADDING.coding().from("Zg==Zm8=")).isEqualTo(utf8("ffo"));
    }

    @Test
    void stringFormOfBytesAbove0x7fDecodesBack() {
        JSONStrCoding json = JSONStrCoding.standard(true);
        byte[] bs = utf8("año");
        assertThat(json.from(json.toString(bs))).isEqualTo(bs);
    }

    @Test
    void urlAndJsonStringCodings() {
        URLCoding url = new URLCoding(false, " &=");
        assertThat(url.toString(utf8("a b&c=ñ%"))).isEqualTo("a%20b%26c%3D%C3%B1%25");
        assertThat(new String(url.from("a%20b%26c%3D%C3%B1%25"), StandardCharsets.UTF_8)).isEqualTo("a b&c=ñ%");

        JSONStrCoding json = JSONStrCoding.standard(true);
        assertThat(json.toString(utf8("a\"b\\c\n\u0001"))).isEqualTo("a\\\"b\\\\c\\n\\u0001");
        assertThat(new String(json.from("a\\\"b\\\\c\\n\\u0001"), StandardCharsets.UTF_8)).isEqualTo("a\"b\\c\n\u0001");
    }

    @Test
    void escapesRoundTrip() {
        String s = "cr\rhere \"quoted\" back\\slash\n";
        String j = CStringLike.JAVA.escaped(s);
        assertThat(j).isEqualTo("cr\\rhere \\\"quoted\\\" back\\\\slash\\n");
        assertThat(CStringLike.JAVA.unescaped(j)).isEqualTo(s);
        assertThat(CStringLike.JAVA.unescaped("\\u00f1\\101")).isEqualTo("ñA");
        // A doubled backslash is the usual escape of the escape char.
        assertThat(CStringLike.JAVA.unescaped("C:\\\\dir")).isEqualTo("C:\\dir");
        assertThatThrownBy(() -> CStringLike.JAVA.unescaped("bad \\q")).isInstanceOf(IllegalArgumentException.class);

        assertThat(SQLStringLike.THE.escaped("it's")).isEqualTo("it''s");
        assertThat(SQLStringLike.THE.unescaped("it''s")).isEqualTo("it's");

        Muelo m = new Muelo().avoid("\n#");
        String e = m.escaped("a\nb#c");
        assertThat(e).doesNotContain("\n").isNotEqualTo("a\nb#c");
        assertThat(m.unescaped(e)).isEqualTo("a\nb#c");
    }
}
