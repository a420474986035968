/*
 * Parses an IPv4 address either as one plain decimal integer or as four dot-separated decimal
 * parts. The byte[] and CharSequence overloads share the same steps. A leading digit run that
 * reaches the end of input is returned as is. Otherwise that run becomes the first part, and each
 * later part is folded in as ip = 256*ip + part, with faults reported through IP4Parsing.
 */
package galtavo.net;

import galtavo.lang.Dec;
import galtavo.lang.ScanException;
import galtavo.text.parsing.Parser;
import galtavo.text.parsing.UIntParser;
import galtavo.util.CollectionTrait;

public class NatDottedIP4Parser extends Parser.ControllingDetail<NatDottedIP4Parser> implements IP4Parser{

	@Override
	protected NatDottedIP4Parser me(){
		return this;}

	@Override
	public int parseAsInt(byte[] bs, int init, int end) throws ScanException{
		if(end <= init) IP4Parsing.empty(detailed, bs, init, end);
		int i = init;
		int ip = 0;
		// The first digit run is read with an overflow check, because when it ends the input it is
		// the whole address, for example "16909060".
		while(i < end){
			int d = Dec.value(CollectionTrait.get(bs, i));
			if(!Dec.isValue(d)) break;
			if(UIntParser.willOverflow(ip, d)){
				IP4Parsing.outOfRange(detailed, bs, init, i, end);
			}
			ip = 10*ip + d;
			++i;
		}
		if(i >= end) return ip;

		// Once a dot follows, that run is only the first part and must be in 0..255.
		if(ip < 0 || 255 < ip){
			IP4Parsing.partOutOfRange(detailed, bs, init, i, end);
		}
		if(CollectionTrait.get(bs,i) != '.')
			IP4Parsing.illegalCharacter(detailed, bs,init, i, end);

		if(init == i) IP4Parsing.emptyPart(detailed, bs, init, init, end);

		++i;

		// off marks where the current part starts, so an empty part, from two dots in a row or a
		// trailing dot, shows up as off == i.
		int off = i;
		int partNo = 1;
		int part = 0;
		boolean done = false;
		while(!done){
			while(i < end){
				byte b = CollectionTrait.get(bs, i);
				if(Dec.isDigit(b)){
					++i;
					part = 10*part + Dec.value(b);
					if(255 < part)
						IP4Parsing.partOutOfRange(detailed, bs, init, off, end);
				}else if(b == '.'){
					break;
				}else{
					IP4Parsing.illegalCharacter(detailed, bs,init, i, end);
				}
			}
			// done is set when a part reaches end, and that last part is still folded in before
			// the loop stops.
			if(i >= end){
				done = true;
			}
			if(off == i) IP4Parsing.emptyPart(detailed, bs, init, off, end);
			ip = 256*ip + part;
			++partNo;
			part = 0;
			++i;
			off = i;
		}
		// partNo counts the first part too, so exactly four parts are required.
		if(partNo != 4){
			if(partNo < 4){
				IP4Parsing.tooFewParts(detailed, bs, init, end);
			}else{
				IP4Parsing.tooManyParts(detailed, bs, init, end);
			}
		}
		return ip;
	}

	/**
	 * Same steps as the byte[] overload, reading chars.
	 */
	@Override
	public int parseAsInt(CharSequence bs, int init, int end) throws ScanException{
		if(end <= init) IP4Parsing.empty(detailed, bs, init, end);
		int i = init;
		int ip = 0;
		while(i < end){
			int d = Dec.value(CollectionTrait.get(bs, i));
			if(!Dec.isValue(d)) break;
			if(UIntParser.willOverflow(ip, d)){
				IP4Parsing.outOfRange(detailed, bs, init, i, end);
			}
			ip = 10*ip + d;
			++i;
		}
		if(i >= end) return ip;

		if(ip < 0 || 255 < ip){
			IP4Parsing.partOutOfRange(detailed, bs, init, i, end);
		}
		if(CollectionTrait.get(bs,i) != '.')
			IP4Parsing.illegalCharacter(detailed, bs,init, i, end);

		if(init == i) IP4Parsing.emptyPart(detailed, bs, init, init, end);

		++i;

		int off = i;
		int partNo = 1;
		int part = 0;
		boolean done = false;
		while(!done){
			while(i < end){
				char b = CollectionTrait.get(bs, i);
				if(Dec.isDigit(b)){
					++i;
					part = 10*part + Dec.value(b);
					if(255 < part)
						IP4Parsing.partOutOfRange(detailed, bs, init, off, end);
				}else if(b == '.'){
					break;
				}else{
					IP4Parsing.illegalCharacter(detailed, bs,init, i, end);
				}
			}
			if(i >= end){
				done = true;
			}
			if(off == i) IP4Parsing.emptyPart(detailed, bs, init, off, end);
			ip = 256*ip + part;
			++partNo;
			part = 0;
			++i;
			off = i;
		}
		if(partNo != 4){
			if(partNo < 4){
				IP4Parsing.tooFewParts(detailed, bs, init, end);
			}else{
				IP4Parsing.tooManyParts(detailed, bs, init, end);
			}
		}
		return ip;
	}

}
