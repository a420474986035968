/*
 * Classifies IPv4 addresses into named kinds, each defined by one or more Net4 blocks. The slow
 * lookup scans the kinds in declaration order and returns the first whose blocks hold the address.
 * The fast lookup reads a map that is built once at class initialization from the same blocks, in
 * the same order.
 */
package galtavo.net;

public enum IP4Kind {
	BROADCAST(
		"broadcast",
		new Net4[] {
			Net4.of(0, 0, 0, 0, 8)
		}
	),
	PRIVATE(
		"private",
		new Net4[] {
			Net4.of(10, 0, 0, 0, 8),
			Net4.of(172, 16, 0, 0, 12),
			Net4.of(192, 168, 0, 0, 16),
		}
	),
	CARRIER(
		"carrier",
		new Net4[] {
			Net4.of(100, 64, 0, 0, 10)
		}
	),
	LOOPBACK(
		"loopback",
		new Net4[] {
			Net4.of(127, 0, 0, 0, 8)
		}
	),
	AUTOCONFIGURATION(
		"autoconfiguration", // "Link local"
		new Net4[] {
			Net4.of(169, 254, 0, 0, 16)
		}
	),
	DSLITE(
		"ds-lite",
		new Net4[] {
			Net4.of(192, 0, 0, 0, 29)
		}
	),
	DOCUMENTATION(
		"documentation",
		new Net4[] {
			Net4.of(192, 0, 2, 0, 24),
			Net4.of(198, 51, 100, 0, 24),
			Net4.of(203, 0, 113, 0, 24)
		}
	),
	ANYCAST6TO4(
		"6to4-anycast",
		new Net4[] {
			Net4.of(192, 88, 99, 0, 24)
		}
	),
	TESTNET(
		"test-net",
		new Net4[] {
			Net4.of(198, 18, 0, 0, 15)
		}
	),
	MULTICAST(
		"multicast",
		new Net4[] {
			Net4.of(224, 0, 0, 0, 4)
		}
	),
	LIMITEDBROADCAST(
		"limited-broadcast",
		new Net4[] {
			Net4.of(255, 255, 255, 255, 32)
		}
	),
	FUTURE(
		"future",
		new Net4[] {
			Net4.of(240, 0, 0, 0, 4)
		}
	),
	PUBLIC(
		"public",
		new Net4[] {
			Net4.of(0, 0, 0, 0, 0)
		}
	),
	;
	/** Cached copy of {@link #values()}. */
	private final static IP4Kind[] ALL = values();

	/**
	 * A lookup map, built from the {@link #nets()} of every kind in the order
	 * of {@link #ALL}, for speeding up indexing an IP into an {@link IP4Kind}.
	 */
	private final static IP4Map<IP4Kind> ip2kind;

	static {
		// Runs after ALL is assigned, since enum static fields initialize in textual order; the
		// tree map only collects the blocks before ArrayIP4Map.from turns it into the map that
		// byIPFast reads.
		final TreeIP4Map<IP4Kind> map = new TreeIP4Map<>();
		for (IP4Kind kind : ALL) {
			for (Net4 net : kind.nets) {
				map.def(net, kind);
			}
		}
		ip2kind = ArrayIP4Map.from(map);
	}

	public static IP4Kind byIP(IP4 ip) {
		return byIP(ip.getIP());
	}

	public static IP4Kind byIP(int ip) {
		for (IP4Kind kind : ALL) {
			if (kind.contains(ip)) {
				return kind;
			}
		}
		return PUBLIC;
	}

	public static IP4Kind byIPFast(IP4 ip) {
		return byIPFast(ip.getIP());
	}

	public static IP4Kind byIPFast(int ip) {
		return ip2kind.get(ip);
	}

	protected final String name;
	protected final Net4[] nets;

	IP4Kind(String s, Net4[] nets) {
		name = s;
		this.nets = nets;
	}

	public String getName() {
		return name;
	}

	public boolean contains(int ip) {
		for (Net4 net : nets) {
			if (net.contains(ip)) {
				return true;
			}
		}
		return false;
	}

	public Net4[] nets() {
		return nets;
	}

	public boolean contains(IP4 ip) {
		return contains(ip.getIP());
	}

}
