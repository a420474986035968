/*
 * Parses IPv4 text from bytes or characters; an implementer supplies only the two bounded
 * parseAsInt methods, and every other method reduces to them.
 */
package galtavo.net;

import galtavo.lang.ScanException;
import galtavo.text.parsing.Parser;

public interface IP4Parser extends Parser {
	
	default int parseAsInt(byte[] bs) throws ScanException {
		return parseAsInt(bs, 0, bs.length);
	}

	default int parseAsInt(CharSequence cs) throws ScanException {
		return parseAsInt(cs, 0, cs.length());
	}

	/**
	 * The third argument is an end index, not a length: the whole-input defaults pass the length
	 * as end, with offset 0.
	 */
	int parseAsInt(byte[] bs, int ofs, int end) throws ScanException;

	int parseAsInt(CharSequence cs, int ofs, int end) throws ScanException;

	@Override
	default IP4 parse(byte[] bs) throws ScanException {
		return parse(bs, 0, bs.length);
	}

	@Override
	default IP4 parse(CharSequence cs) throws ScanException {
		return parse(cs, 0, cs.length());
	}

	@Override
	default IP4 parse(byte[] bs, int ofs, int end) throws ScanException {
		return IP4.of(parseAsInt(bs, ofs, end));
	}

	@Override
	default IP4 parse(CharSequence cs, int ofs, int end) throws ScanException {
		return IP4.of(parseAsInt(cs, ofs, end));
	}

}
