package galtavo.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import galtavo.lang.Comparisons;
import galtavo.util.ArrayTrait;

/**
 * Static helpers for parsing, printing and ordering socket addresses.
 */
public class AddressTrait {
  public static final int MAX_PORT = 0xFFFF;

  /** Tells whether <code>port</code> is in the range of legal TCP ports. */
  public static boolean isPort(int port) {
    return 0 <= port && port <= MAX_PORT;
  }

  /**
   * Attempts to parse <code>str</code> as a port value.
   * Throws a {@link RuntimeException} on failure.
   */
  public static int parsePort(String str) {
    // portNotANumber always throws, but Java still needs p definitely assigned. A value of -1
    // would also fail isPort.
    int p = -1;
    try {
      p = Integer.parseInt(str);
    }
    catch (Exception e) { portNotANumber(str, e); }
    if (!isPort(p)) portOutOfRange(str, p);
    return p;
  }

  public static void portNotANumber(String str, Exception e) {
    throw new IllegalArgumentException(
        "Port `" + str + "' is not number: " + e.getMessage(), e);
  }

  public static void portOutOfRange(String str, int p) {
    throw new IllegalArgumentException(
        "Not a legal port value `" + str + ": should be in the range [0," + MAX_PORT + "]");
  }

  /**
   * Parses a host optionally followed by a {@code :} and a port. If the port
   * part is not present, the default port is used.
   */
  public static InetSocketAddress parseHostPort(String hostPort, int defaultPort) {
    return parseHostPort(hostPort, null, defaultPort);
  }

  /**
   * Parses a host optionally followed by a {@code :} and a port. Missing
   * components are replaced by default.
   */
  public static InetSocketAddress parseHostPort(
      String hostPort, String defaultHost, int defaultPort
  ) {
    // Fails with NullPointerException on null input before any parsing.
    hostPort.length();
    // Only the first colon splits, so "h:1:2" leaves the port text "1:2", which parsePort rejects.
    // A host in brackets, such as "[::1]:80", splits at the first colon after the closing bracket.
    int colon = hostPort.startsWith("[") ?
        hostPort.indexOf(':', hostPort.indexOf(']')) :
        hostPort.indexOf(':');
    String host;
    // Without a colon the whole string is the host, untrimmed, and defaultHost is not used.
    if (colon == -1)
      host = hostPort;
    else {
      host = hostPort.substring(0, colon).trim();
      if (host.isEmpty()) {
        if (defaultHost == null) absentHost(hostPort);
        host = defaultHost;
      }
    }
    String portStr = colon == -1 ? "" : hostPort.substring(colon + 1).trim();
    int port;
    if (!portStr.isEmpty())
      port = parsePort(portStr);
    else {
      // A defaultPort outside [0, 65535], such as -1, means there is no default, so a missing port
      // is an error.
      if (!isPort(defaultPort)) absentPort(hostPort);
      port = defaultPort;
    }
    return new InetSocketAddress(host, port);
  }

  protected static void absentHost(String hostPort) {
    throw new IllegalArgumentException(
        "Cannot find hostname in " + hostPort);
  }

  protected static void absentPort(String hostPort) {
    throw new IllegalArgumentException(
        "Cannot find port in " + hostPort);
  }

  /**
   * Converts an address to a string. Unlike {@code addr.toString()}, this
   * method will produce a simple and standard representation of the address
   * which can then be parsed.
   */
  public static String unparse(SocketAddress addr) {
    // A null address prints as ":", the same text a null InetSocketAddress gives. Other address
    // types fall back to toString.
    return
        addr instanceof InetSocketAddress ?
            unparse((InetSocketAddress) addr) :
            addr == null ? ":" : addr.toString();
  }

  /**
   * Converts an address to a string. Unlike {@code addr.toString()}, this
   * method will produce a simple and standard representation of the address
   * which can then be parsed.
   */
  public static String unparse(InetSocketAddress addr) {
    return
        addr == null ?
            ":" :
            (addr.getHostString().indexOf(':') >= 0 ?
                "[" + addr.getHostString() + "]" :
                addr.getHostString())+":"+addr.getPort();
  }

  public static String hostNull(SocketAddress addr) {
    return addr instanceof InetSocketAddress ?
        ((InetSocketAddress) addr).getHostString() :
        null;
  }

  public static Integer portNull(InetSocketAddress addr) {
    return addr == null ? null : Integer.valueOf(addr.getPort());
  }

  public static Integer portNull(SocketAddress addr) {
    return addr instanceof InetSocketAddress ?
        portNull((InetSocketAddress) addr):
        null;
  }

  /**
   * Null orders before every address, and two nulls are equal.
   */
  public static int compare(SocketAddress x, SocketAddress y) {
    return
        x == null ?
            (y == null ? 0 : -1) :
            (y == null ? 1 : compareNN(x, y));
  }

  /**
   * Mixed or non-Inet address types are ordered by their toString text.
   */
  public static int compareNN(SocketAddress x, SocketAddress y) {
    return x instanceof InetSocketAddress && y instanceof InetSocketAddress ?
        compareNN((InetSocketAddress) x, (InetSocketAddress) y) :
        x.toString().compareTo(y.toString());
  }

  public static int compare(InetAddress x, InetAddress y) {
    return
        x == null ?
            (y == null ? 0 : -1) :
            (y == null ? 1 : compareNN(x, y));
  }

  public static int compareNN(InetAddress x, InetAddress y) {
    return ArrayTrait.lex(x.getAddress(), y.getAddress());
  }

  public static int compare(InetSocketAddress x, InetSocketAddress y) {
    return
        x == null ?
            (y == null ? 0 : -1) :
            (y == null ? 1 : compareNN(x, y));
  }

  /**
   * Fast comparison by port, then by address if both are resolved. Otherwise,
   * compares the host strings.
   */
  public static int compareNN(InetSocketAddress x, InetSocketAddress y) {
    // Port decides first. On a tie, an unresolved address has no address bytes, so both sides fall
    // back to comparing host strings.
    int cmp = Comparisons.compare(x.getPort(), y.getPort());
    if (cmp == 0)
      cmp = x.isUnresolved() || y.isUnresolved() ?
          Comparisons.compare(x.getHostString(), y.getHostString()) :
          compare(x.getAddress(), y.getAddress());
    return cmp;
  }
}
