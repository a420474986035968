/*
 * Exercises the galtavo.net address types: IPv4 parsing, classification and unsigned ordering,
 * CIDR nets and plain ranges, IPv6 parsing and formatting, range maps that split on overlap, and
 * MAC addresses. IPv4 addresses appear both as IP4 objects and as raw ints built by IP4.ip. The
 * tests mix the two forms to check that they agree.
 */
package galtavo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

import galtavo.lang.ScanException;
import galtavo.net.ArrayIP4Map;
import galtavo.net.IP4;
import galtavo.net.IP4Kind;
import galtavo.net.IP4Range;
import galtavo.net.IP6;
import galtavo.net.MACAddress;
import galtavo.net.Net4;
import galtavo.net.Net6;
import galtavo.net.TreeIP4Map;

/** IP4/IP6 addresses, nets, ranges, maps, MAC. */
class NetTest {

    @Test
    void ip4AddressesNetsAndRanges() {
        IP4 ip = IP4.parsing("192.168.1.20");
        assertThat(ip.toString()).isEqualTo("192.168.1.20");
        // IP4.ip packs the four octets into one int, and getIP returns that same int.
        assertThat(ip.getIP()).isEqualTo(IP4.ip(192, 168, 1, 20));
        assertThat(ip.isPrivate()).isTrue();
        assertThat(IP4.parsing("8.8.8.8").isPublic()).isTrue();
        assertThat(IP4.parsing("255.255.255.255").kind()).isEqualTo(IP4Kind.LIMITEDBROADCAST);
        assertThat(IP4Kind.byIP(IP4.ip(255, 255, 255, 255))).isEqualTo(IP4Kind.LIMITEDBROADCAST);
        assertThat(IP4Kind.byIP(IP4.ip(250, 0, 0, 1))).isEqualTo(IP4Kind.FUTURE);
        // Addresses order unsigned: 200.x is above 10.x although negative as an int.
        assertThat(IP4.parsing("200.0.0.1").compareTo(IP4.parsing("10.0.0.1"))).isPositive();
        assertThat(IP4.lt(IP4.ip(10, 0, 0, 1), IP4.ip(200, 0, 0, 1))).isTrue();

        Net4 net = Net4.parsing("192.168.1.0/24");
        assertThat(net.contains(ip.getIP())).isTrue();
        assertThat(net.contains(IP4.ip(192, 168, 2, 1))).isFalse();
        // A /24 leaves 8 host bits: 2^8 = 256 addresses, the last being .255.
        assertThat(net.size()).isEqualTo(256);
        assertThat(IP4.toString(net.lastIP())).isEqualTo("192.168.1.255");

        IP4Range rng = IP4Range.of(IP4.parsing("10.0.0.250"), IP4.parsing("10.0.1.5"));
        // The count includes both ends: 250..255 is 6 addresses and 0..5 in the next /24 is
        // another 6, giving 12.
        assertThat(rng.size()).isEqualTo(12);
        // 12 addresses starting at .250 are not a power-of-two block on an aligned boundary, so
        // this range is no net.
        assertThat(rng.isNet()).isFalse();
        // 200.0.0.0..200.0.0.255 is exactly one /24, even though its first octet makes the int
        // negative.
        assertThat(IP4Range.of(IP4.ip(200, 0, 0, 0), IP4.ip(200, 0, 0, 255)).isNet()).isTrue();
        // A start above the end yields size zero, not a negative or wrapped count.
        assertThat(IP4Range.of(IP4.ip(200, 0, 0, 1), IP4.ip(10, 0, 0, 1)).size()).isZero();
    }

    @Test
    void ip6AddressesAndNets() {
        IP6 ip = IP6.parsing("2001:db8::1");
        // The full form writes all eight groups without "::" compression and without leading
        // zeros; toString compresses the zero run.
        assertThat(ip.unparsedFull()).isEqualTo("2001:db8:0:0:0:0:0:1");
        assertThat(IP6.parsing(ip.unparsedFull())).isEqualTo(ip);
        assertThat(ip.toString()).isEqualTo("2001:db8::1");
        // An IPv4 address mapped into IPv6 comes back out unchanged through ip4().
        assertThat(IP6.mapped(IP4.parsing("1.2.3.4")).ip4().toString()).isEqualTo("1.2.3.4");
        Net6 net = Net6.parsing("2001:db8::/32");
        assertThat(net.contains(ip)).isTrue();
        assertThat(net.contains(IP6.parsing("2001:db9::1"))).isFalse();
        assertThat(IP6.parsing("ffff::").compareTo(IP6.parsing("1::"))).isPositive();
        // rsizeTo counts both ends: 0x10 - 0x1 + 1 = 16. By the same rule, the next pair spans
        // 0xbb + 1 + 1 = 189 across the word boundary.
        assertThat(IP6.parsing("::1").rsizeTo(IP6.parsing("::10"))).isEqualTo(16);
        // Across a 64-bit boundary the low words borrow from the high ones.
        assertThat(IP6.parsing("0:0:0:1:ffff:ffff:ffff:ffff").rsizeTo(IP6.parsing("0:0:0:2::bb"))).isEqualTo(189);
        // A group holds at most four hex digits; a fifth is rejected rather than spilled into other groups.
        assertThatThrownBy(() -> IP6.parsing("1:2:3:4:5:6:7:12345")).isInstanceOf(ScanException.class);
        // The byte-array parser enforces the same four-digit limit per group.
        assertThatThrownBy(() -> IP6.parsing("12345::1".getBytes())).isInstanceOf(ScanException.class);
    }

    @Test
    void ip4MapsSplitAndKeepRanges() {
        TreeIP4Map<String> map = new TreeIP4Map<>();
        map.put(IP4Range.of(IP4.ip(10, 0, 0, 0), IP4.ip(10, 0, 0, 255)), "a");
        // Putting b inside a splits a into 10.0.0.0..99, b at 100..109, and a again at 110..255.
        // That gives three ranges that still cover 256 addresses.
        map.put(IP4Range.of(IP4.ip(10, 0, 0, 100), IP4.ip(10, 0, 0, 109)), "b");
        assertThat(map.get(IP4.ip(10, 0, 0, 99))).isEqualTo("a");
        assertThat(map.get(IP4.ip(10, 0, 0, 105))).isEqualTo("b");
        assertThat(map.get(IP4.ip(10, 0, 0, 110))).isEqualTo("a");
        assertThat(map.get(IP4.ip(10, 0, 1, 0))).isNull();
        assertThat(map.rangeSize()).isEqualTo(3);
        assertThat(map.ipSize()).isEqualTo(256);
        // def keeps existing mappings: .250..255 stays "a", and only the unmapped
        // 10.0.1.0..10.0.1.9 gets "c".
        assertThat(map.def(IP4Range.of(IP4.ip(10, 0, 0, 250), IP4.ip(10, 0, 1, 9)), "c")).isTrue();
        assertThat(map.get(IP4.ip(10, 0, 0, 250))).isEqualTo("a");
        assertThat(map.get(IP4.ip(10, 0, 1, 9))).isEqualTo("c");
        // Removing 10.0.0.0..104 drops 105 addresses from the 256 + 10 mapped, leaving 161.
        map.remove(IP4Range.of(IP4.ip(10, 0, 0, 0), IP4.ip(10, 0, 0, 104)));
        assertThat(map.contains(IP4.ip(10, 0, 0, 50))).isFalse();
        assertThat(map.ipSize()).isEqualTo(256 + 10 - 105);

        // Built from the tree map's current ranges, so lookups and the address count must match
        // it.
        ArrayIP4Map<String> frozen = ArrayIP4Map.from(map);
        assertThat(frozen.get(IP4.ip(10, 0, 0, 107))).isEqualTo("b");
        assertThat(frozen.get(IP4.ip(10, 0, 0, 200))).isEqualTo("a");
        assertThat(frozen.get(IP4.ip(10, 0, 0, 1))).isNull();
        assertThat(frozen.ipSize()).isEqualTo(map.ipSize());
    }

    @Test
    void macAddresses() {
        MACAddress mac = MACAddress.parsing("00:1a:2B:3c:4d:5e");
        // Hex digits are accepted in either case, and the six bytes fill the low 48 bits of the
        // long.
        assertThat(mac.address()).isEqualTo(0x001a2b3c4d5eL);
        assertThat(MACAddress.parsing(mac.toString())).isEqualTo(mac);
        assertThat(MACAddress.from(new byte[] {0x00, 0x1a, 0x2b, (byte) 0xcc, 0x4d, 0x5e})).isEqualTo(0x001a2bcc4d5eL);
        // A first byte of 0x80 is negative as a Java byte, but it must land in bit 47 without
        // sign-extending into the upper bits.
        assertThat(MACAddress.from(new byte[] {(byte) 0x80, 0, 0, 0, 0, 1})).isEqualTo(0x800000000001L);
    }
}
