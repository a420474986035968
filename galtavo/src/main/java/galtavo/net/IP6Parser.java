/*
 * Parses a textual IPv6 address from a byte array or a CharSequence range into an IP6 built from
 * two 64-bit halves. The byte[] and CharSequence overloads run the same algorithm. Hex groups are
 * shifted 16 bits at a time into a 128-bit accumulator. A "::" saves the groups read so far and
 * restarts the accumulator, and a trailing dotted IPv4 part is handed to DottedIP4Parser. After
 * the scan, the saved groups are shifted into place above the later ones. Each fault goes through
 * a named helper that reaches one of the six-argument error methods, which throw.
 */
package galtavo.net;

import galtavo.lang.Bits;
import galtavo.lang.ByteScanException;
import galtavo.lang.CharScanException;
import galtavo.lang.Hex;
import galtavo.lang.ScanException;
import galtavo.text.parsing.Parser;
import galtavo.util.CollectionTrait;

public class IP6Parser extends Parser.ControllingDetail<IP6Parser>{

	@Override
	protected IP6Parser me(){
		return this;}

	@Override
	public IP6 parse(byte[] bs) throws ScanException{
		return parse(bs, 0, CollectionTrait.length(bs));
	}
	@Override
	public IP6 parse(byte[] bs, int init, int end) throws ScanException{
		// Two characters, as in "::", is the least input the scan can work with.
		if(end -init < 2){
			tooShort(bs, init, end);
		}
		// dh and dl keep the groups read before a "::". h and l accumulate the groups read since
		// then, right-aligned as one 128-bit value.
		long dh = 0;
		long dl = 0;

		long h = 0;
		long l = 0;
		// gr counts the groups on both sides of "::". gz stays -1 until "::" is seen, then holds
		// the number of groups before it. mr marks where the current digit run began, which is
		// also where an IPv4 tail starts. mz marks the first colon of "::" for error spans.
		int gr = 0;
		int gz = -1;
		int i = init;
		int c;
		int mr = i;

		int mz = 0;

		boolean err = false;
		groups:{
			while(true){
				c = 0;
				mr = i;

				while(i < end){
					int v = Hex.value(CollectionTrait.get(bs, i));
					if(v == -1) break;
					// A fifth hex digit in one group is rejected, so each group has one to four
					// digits and c fits in 16 bits.
					if(i - mr == 4){ err = true; break groups; }
					c = (c<<4) | v;
					++i;
				}
				if(mr < i){
					// Shifts the whole 128-bit value left by one group: the top 16 bits of l move
					// into h, then c fills the low 16 bits of l.
					h = (h << 16) | (l >>> 48);
					l = (l << 16) | c;
					++gr;
				}
				if(end <= i) break groups;

				byte b = CollectionTrait.get(bs, i);
				switch(b){
				case ':':break;
				// A dot means the digits just pushed as a group were really the first octet of an
				// IPv4 tail. That is undone after the loop.
				case '.': break groups;
				default:  err = true; break groups;
				}
				// This is checked only when a colon follows, so eight groups that end the input
				// are accepted, but a colon after the eighth is not.
				if(8 <= gr){
					tooManyGroups(bs, init, i, end);
				}
				if(end <= ++i){
					prematureEnd(bs, init, end);
				}

				b = CollectionTrait.get(bs, i);
				// a single ':' followed by the next group, unless at the very start
				if(Hex.isDigit(b) && init+1 < i){
					continue;
				}
				// Anything other than a second colon is an illegal character here. That includes a
				// hex digit after a lone leading colon, as in ":1".
				if(b != ':'){
					err = true; break groups;
				}

				// Only one "::" is allowed. The error span runs from the first "::" (mz) to the
				// colon before this one.
				if(gz != -1){
					doubleOmission(bs, init, mz, i-1, end);
				}
				// Saving the groups and restarting h and l at zero keeps later groups
				// right-aligned, so they can be placed after the gap once the total is known.
				gz = gr;
				dh = h;
				dl = l;
				h = l = 0;

				mz = i - 1;
				// A "::" at the very end, as in "1::", ends the scan without error. Otherwise a
				// hex digit must follow, which rejects ":::".
				if(end <= ++i){
					break groups;
				}
				b = CollectionTrait.get(bs, i);
				if(!Hex.isDigit(b)){
					err = true; break groups;
				}
			}
		}// groups

		if(err){
			illegalChar(bs, init, i, end);
		}else if(i < end){
			// This is reached only after a dot, with gr counting the IPv4 first octet as a group.
			// Without "::", exactly six groups must precede it (gr == 7); with "::", at most six
			// may.
			if(gz == -1 ? (gr != 7) : (7 < gr)){
				illegalIPv4(bs, init, i, end);
			}

			int v4 = new DottedIP4Parser().
				detailed(detailed).
				parseAsInt(bs,mr, end);

			h = (h << 16) | (l >>> 48);
			l = ((l & ~0xFFFF) << 16) | (Bits.uint(v4));
			++gr;
		}

		if(gz == -1 && gr < 8){
			tooFewGroups(bs, init, i, end);
		}

		// Moves the groups saved before "::" up by (8 - gz) groups. With gz <= 4 they fit in dl
		// and land wholly in h: for "1:2::3", gz = 2, so dl = 0x00010002 shifted 32 bits becomes
		// 0x0001000200000000. With gz = 0, dl is zero, so Java reducing the 64-bit shift to zero
		// changes nothing. With gz >= 5, the sh-bit shift splits them across h and l.
		if(gz >= 0){
			if(gz <= 4){
				h |= dl << ((4 - gz) << 4);
			}else{
				int sh = (8 - gz) << 4;
				h = (dh << sh) | (dl >>> (64 - sh));
				l |=  dl << sh;
			}
		}
		return new IP6(h, l);
	}
	protected void tooShort(byte[] bs, int init, int end){
		error("Malformed IPv6: too short to contain an IPv6 address", bs, init, init, end);
	}
	protected void prematureEnd(byte[] bs, int init, int end){
		error("Malformed IPv6: ended prematurely", bs, init, end, end);
	}
	protected void tooManyGroups(byte[] bs, int init, int i, int end){
		error("Malformed IPv6: more than 8 groups", bs, init, i, end);
	}
	protected void tooFewGroups(byte[] bs, int init, int i, int end){
		error("Malformed IPv6: less than 8 groups and no 0-groups omission", bs, init, i, end);
	}
	protected void doubleOmission(byte[] bs, int init, int i, int j, int end){
		error("Malformed IPv6: there is more than one 0-groups omission", bs, init,i,j, end);
	}
	protected void illegalIPv4(byte[] bs, int init, int i, int end){
		error("Malformed IPv6: not enough groups to start an IPv4", bs,init, i,end);
	}
	protected void illegalChar(byte[] bs, int init, int i, int end){
		error("Malformed IPv6: illegal or unexpected char", bs,init, i, end);
	}
	/**
	 * Reports a single position by passing i as both the start and the end of the span.
	 */
	@Override
	protected void error(String msg, byte[] bs, int init, int i, int end){
		error(msg, bs, init, i, i, end);
	}

	@Override
	public IP6 parse(CharSequence bs) throws ScanException{
		return parse(bs, 0, CollectionTrait.length(bs));
	}
	/**
	 * Follows the byte[] overload step for step, but reads chars, so a change to either overload
	 * needs the same change in the other.
	 */
	@Override
	public IP6 parse(CharSequence bs, int init, int end) throws ScanException{
		if(end -init < 2){
			tooShort(bs, init, end);
		}
		long dh = 0;
		long dl = 0;
		long h = 0;
		long l = 0;
		int gr = 0;
		int gz = -1;
		int i = init;
		int c;
		int mr = i;

		int mz = 0;

		boolean err = false;
		groups:{
			while(true){
				c = 0;
				mr = i;

				while(i < end){
					int v = Hex.value(CollectionTrait.get(bs, i));
					if(v == -1) break;
					if(i - mr == 4){ err = true; break groups; }
					c = (c<<4) | v;
					++i;
				}
				if(mr < i){
					h = (h << 16) | (l >>> 48);
					l = (l << 16) | c;
					++gr;
				}
				if(end <= i) break groups;

				char b = CollectionTrait.get(bs, i);
				switch(b){
				case ':':break;
				case '.': break groups;
				default:  err = true; break groups;
				}
				if(8 <= gr){
					tooManyGroups(bs, init, i, end);
				}
				if(end <= ++i){
					prematureEnd(bs, init, end);
				}

				b = CollectionTrait.get(bs, i);
				// a single ':' followed by the next group, unless at the very start
				if(Hex.isDigit(b) && init+1 < i){
					continue;
				}
				if(b != ':'){
					err = true; break groups;
				}

				if(gz != -1){
					doubleOmission(bs, init, mz, i-1, end);
				}
				gz = gr;
				dh = h;
				dl = l;
				h = l = 0;

				mz = i - 1;
				if(end <= ++i){
					break groups;
				}
				b = CollectionTrait.get(bs, i);
				if(!Hex.isDigit(b)){
					err = true; break groups;
				}
			}
		}// groups

		if(err){
			illegalChar(bs, init, i, end);
		}else if(i < end){
			if(gz == -1 ? (gr != 7) : (7 < gr)){
				illegalIPv4(bs, init, i, end);
			}

			int v4 = new DottedIP4Parser().
				detailed(detailed).
				parseAsInt(bs, mr, end);

			h = (h << 16) | (l >>> 48);
			l = ((l & ~0xFFFF) << 16) | (Bits.uint(v4));
			++gr;
		}

		if(gz == -1 && gr < 8){
			tooFewGroups(bs, init, i, end);
		}

		if(gz >= 0){
			if(gz <= 4){
				h |= dl << ((4 - gz) << 4);
			}else{
				int sh = (8 - gz) << 4;
				h = (dh << sh) | (dl >>> (64 - sh));
				l |=  dl << sh;
			}
		}
		return new IP6(h, l);
	}
	protected void tooShort(CharSequence bs, int init, int end){
		error("Malformed IPv6: too short to contain an IPv6 address", bs, init, init, end);
	}
	protected void prematureEnd(CharSequence bs, int init, int end){
		error("Malformed IPv6: ended prematurely", bs, init, end, end);
	}
	protected void tooManyGroups(CharSequence bs, int init, int i, int end){
		error("Malformed IPv6: more than 8 groups", bs, init, i, end);
	}
	protected void tooFewGroups(CharSequence bs, int init, int i, int end){
		error("Malformed IPv6: less than 8 groups and no 0-groups omission", bs, init, i, end);
	}
	protected void doubleOmission(CharSequence bs, int init, int i, int j, int end){
		error("Malformed IPv6: there is more than one 0-groups omission", bs, init,i,j, end);
	}
	protected void illegalIPv4(CharSequence bs, int init, int i, int end){
		error("Malformed IPv6: not enough groups to start an IPv4", bs,init, i,end);
	}
	protected void illegalChar(CharSequence bs, int init, int i, int end){
		error("Malformed IPv6: illegal or unexpected char", bs,init, i, end);
	}
	@Override
	protected void error(String msg, CharSequence bs, int init, int i, int end){
		error(msg, bs, init, i, i, end);
	}
	/**
	 * Keeps the whole array and absolute indices in the exception.
	 */
	protected void error(String msg, byte[] bs, int init, int i, int j, int end){
		throw new ByteScanException(msg, bs, init, i, j, end, detailed);
	}
	/**
	 * Passes only the init..end slice, so positions are turned into offsets from init.
	 */
	protected void error(String msg, CharSequence cs, int init, int i, int j, int end){
		throw new CharScanException(msg, cs.subSequence(init, end), i-init, j-init, detailed);
	}

}
