/*
 * Static helpers for byte and character streams. They open a file, unzipping gzip by name, read or
 * skip the full amount despite short reads, and drain a stream into an array or string. They also
 * copy with an optional byte limit, find where two streams first differ and feed a stream into a
 * MessageDigest. Most overloads only add defaults (BUFFER_SIZE, INIT_SIZE, or -1 meaning no limit)
 * and pass on to one worker overload. The only shared state is the constants. Passed-in streams
 * are never closed; only the File-based copy closes the stream it opens.
 */
package galtavo.io;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import galtavo.lang.Comparisons;
import galtavo.util.ArrayTrait;

// XXX SSS: provide API for String separators.
/**
 * Useful stream transformations.
 * 
 */ 
// XXX ??? what about efficiency (eg. charset recognition)?
// XXX NOW: update doc.
public class StreamTrait {
	
	public static final int INIT_SIZE=1024;
	public static final int BUFFER_SIZE=16*1024;
	public static final int NO_BUFFER_SIZE=-1;

	/**
	 * Useful factory method
	 */
	public static InputStream binaryByExtension(String filename) throws IOException {
		// XXX ??? finish
		InputStream is = new FileInputStream(filename);
		// The FileInputStream is opened before the name is checked, so a missing file fails either
		// way; any other extension returns the raw file bytes.
		if(filename.endsWith(".gz") || filename.endsWith(".tgz")) {
			is = new GZIPInputStream(is); }
		return is; }
	
	/**
	 * Useful factory method
	 */
	public static Reader textByExtension(String filename) throws IOException {
		// XXX ??? finish
		return new InputStreamReader(binaryByExtension(filename)); }

	/**
	 * Useful factory method
	 */
	public static Reader textByExtension(Charset cs, String filename) throws IOException {
		// XXX ??? finish
		return new InputStreamReader(binaryByExtension(filename), cs); }
	
	// ==================================== BASIC I/O
	
	public static int read(InputStream is, byte buffer[]) throws IOException {
		return read(is, buffer, 0, buffer.length); }
	
	/**
	 * A single InputStream.read may return fewer bytes than asked, so this loops until length
	 * bytes arrive or the stream ends. For length 10, reads of 4 then 6 give 10; reads of 4 then
	 * -1 give 4.
	 */
	public static int read(InputStream is, byte buffer[], int off, int length) throws IOException {
		if(length==0) return 0;
		int done=0;
		do {
			int r = is.read(buffer, off+done, length-done);
			if(r<0) return done;
			done+=r; }
		while(done < length);
		return done; }
	
	/**
	 * A skip result of zero does not tell whether the stream has ended, so one byte is read to
	 * check: -1 stops, otherwise it counts as skipped and skip is tried again. A negative skip
	 * result stops at once.
	 */
	public static long skip(InputStream is, long amount) throws IOException {
		if(amount==0) return 0;
		long done=0;
		do {
			long s = is.skip(amount-done);
			if(s>0) {
				done+=s; }
			else if(s<0) {
				return done;
				}
			else {
				int b = is.read();
				if(b<0) return done;
				else done++; } }
		while(done<amount);
		return done; }
	
	public static long skipReading(InputStream is, long amount) throws IOException { 
		return skipReading(BUFFER_SIZE, is, amount); }

	/**
	 * Discards data by reading rather than skipping. The buffer is min(bufferSize, amount) so
	 * small amounts allocate little. For amount 40000 and bufferSize 16384 the requests are 16384,
	 * 16384 and 7232. The first read returning 0 or -1 stops it, and the result is the count
	 * actually consumed.
	 */
	public static long skipReading(int bufferSize, InputStream is, long amount) throws IOException {
		if(amount<=0) return 0;
		byte buffer[] = new byte[(int)Math.min(bufferSize, amount)];
		long left=amount;
		while(left>0) {
			int toRead=(int)Math.min(left, bufferSize);
			int read=is.read(buffer, 0, toRead);
			if(read<=0) break;
			left-=read; }
		return amount-left; }

	public static long consumeReading(InputStream is) throws IOException { 
		return consumeReading(BUFFER_SIZE, is); }
	
	/**
	 * Long.MAX_VALUE as the amount means reading to the end of the stream; the buffer stays capped
	 * at bufferSize.
	 */
	public static long consumeReading(int bufferSize, InputStream is) throws IOException { 
		return skipReading(bufferSize, is, Long.MAX_VALUE); }
	
	public static byte[] all(InputStream in) throws IOException {
		return all(INIT_SIZE, in); }
	
	/**
	 * initSize only presizes the ByteArrayOutputStream; everything up to end of stream is copied.
	 */
	public static byte[] all(int initSize, InputStream in) throws IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream(initSize);
		copy(out, in);
		return out.toByteArray(); }
	
	public static char[] allAsChars(Reader in) throws IOException {
		return allAsChars(INIT_SIZE, in); }
		
	public static char[] allAsChars(int initSize, Reader in) throws IOException {
		CharArrayWriter out=new CharArrayWriter(INIT_SIZE);
		copy(out, in);
		return out.toCharArray(); }
	
	public static String allAsString(Reader in) throws IOException {
		return allAsString(INIT_SIZE, in); }
	
	public static String allAsString(int initSize, Reader in) throws IOException {
		StringWriter out=new StringWriter(initSize);
		copy(out, in);
		return out.toString(); }
	
	// ==================================== COPY-OP(s)

	/**
	 * Transfer data between streams. 
	 *
	 * @return the total amount of data 
	 */
	public static long copy(OutputStream out, InputStream in) throws IOException {
		return copy(out, -1L, in); }
	
	public static long copy(OutputStream out, long toCopy, InputStream in) throws IOException {
		return copy(BUFFER_SIZE, out, toCopy, in); }
	
	public static long copy(int bufferSize, OutputStream out, InputStream in) throws IOException {
		return copy(bufferSize, out, -1L, in); }

	/**
	 * A negative toCopy means no limit. The buffer is min(bufferSize, limit) so toCopy 100
	 * allocates 100 bytes, and the int cast holds because the minimum never exceeds bufferSize.
	 */
	public static long copy(int bufferSize, OutputStream out, long toCopy, InputStream in) throws IOException  {
		long limit = toCopy>=0 ? toCopy : Long.MAX_VALUE;
		return copy(new byte[(int)Math.min(bufferSize, limit)], out, limit, in); }
	
	public static long copy(byte buffer[], OutputStream out, long toCopy, InputStream in) throws IOException {
		// Maximum readable data
		long limit = toCopy>=0 ? toCopy : Long.MAX_VALUE;
		// Init chunker
		long copied=0;
		// Each request asks for no more than what remains, so the limit is never overrun. With a
		// 1024 buffer and toCopy 2500 the requests are 1024, 1024 and 452. A read of 0 is treated
		// like end of stream.
		while(copied<limit) {
			int toRead=(int)Math.min(buffer.length, limit-copied);
			int read=in.read(buffer, 0, toRead);
			if(read<=0) break;
			out.write(buffer, 0, read);
			copied+=read; }
		return copied; }
	
	/**
	 * Transfers data between a Reader and a Writer, using a character buffer
	 * of {@link #BUFFER_SIZE} characters.
	 */
	public static long copy(Writer out, Reader in) throws IOException { 
		return copy(BUFFER_SIZE, out, in); }
	
	/**
	 * No limit applies; copying ends at the first read returning 0 or -1.
	 */
	public static long copy(int bufferSize, Writer out, Reader in) throws IOException {
		long copied=0;
		char buf[] = new char[bufferSize];
		while(true) {
			int r=in.read(buf);
			if(r<=0) return copied;
			out.write(buf, 0, r);
			copied+=r; } }
	
	// XXX HYP: introduce FileTrait
	public static long copy(Writer out, Path in) throws IOException {
		return copy(out, in.toFile()); }
	
	public static long copy(int bufferSize, Charset cs, Writer out, Path inName) throws IOException {
		return copy(bufferSize, cs, out, inName.toFile()); }
		
	public static long copy(Writer out, File in) throws IOException {
		return copy(BUFFER_SIZE, Charsets.DEFAULT, out, in); }
	
	/**
	 * A null charset falls back to Charsets.DEFAULT. The finally block closes the FileInputStream
	 * opened here even when decoding or writing throws, while out is left open.
	 */
	public static long copy(int bufferSize, Charset cs, Writer out, File infile) throws IOException {
		// Readable data for the stream
		Charset ecs = cs!=null ? cs : Charsets.DEFAULT;
		// Input stream
		InputStream baseIn=null;
		try {
			baseIn = new FileInputStream(infile);
			Reader in = new InputStreamReader(baseIn, ecs);
			return copy(bufferSize, out, in); }
		finally {
			if(baseIn!=null) baseIn.close(); }
		}
		
	
	/**
	 * Finds the first offset at which two streams do not contain identical data.
	 * 
	 * @return -1 if the data are equivalent, otherwise the offset where the  
	 *   difference was found.
	 */
	public static long firstDifference(InputStream is1, InputStream is2) throws IOException {
		return firstDifference(BUFFER_SIZE, is1, is2); }
			
	/**
	 * Each stream keeps its own buffer, offset o and pending count l, and is refilled only when
	 * its count reaches zero. The shared prefix of min(l1,l2) bytes is compared, then both sides
	 * advance. Comparing "abc" with "abcd" matches 3 bytes, then is1 gives -1 while is2 still has
	 * 1 byte, so 3 is returned. -1 comes only when both streams end together.
	 */
	public static long firstDifference(int bufferSize, InputStream is1, InputStream is2) throws IOException {
		byte[] 
			b1 = new byte[bufferSize],
			b2 = new byte[bufferSize];
		int 
			o1=0, o2=0,
			l1=0, l2=0;
		long offset=0;
		while(true) {	
			if(l1==0) { 
				l1=is1.read(b1); o1=0; }
			
			if(l2==0) { 
				l2=is2.read(b2);
				o2=0; }
			
			// Check also stream lengths
			if(l1<0 || l2<0) return l1<0 && l2<0 ? -1 : offset;
			int l = Math.min(l1, l2);
			
			// XXX ??? into NumArrayTrait for ARRAY_BYTE
			int diff = ArrayTrait.lex(b1,o1,l, b2,o2,l);
			// On a nonzero comparison the result is the bytes already matched plus the position
			// failOffset derives from diff.
			if(diff!=0) return offset+Comparisons.failOffset(diff);
			
			offset+=l;
			o1+=l; o2+=l; l1-=l; l2-=l; }
		}
	
	// ==================================== MESSAGE-DIGESTS
	
	// XXX ??? InputStream -> ByteIterSpec
	
	/**
	 * MD5 algorithm.
	 *
	 * @return the MD5 digest of the stream data.
	 * 
	 * @see MessageDigest
	 */	
	public static byte[] md5(InputStream is) throws IOException, DigestException, NoSuchAlgorithmException {
		return digest("MD5", is); }
	
	/**
	 * Digests arbitrary streams
	 * 
	 * @param mdName Be sure to pass a valid name for <em>MessageDigest</em>.
	 */	
	public static byte[] digest(String mdName, InputStream is) throws IOException, DigestException, NoSuchAlgorithmException {
		return digest(BUFFER_SIZE, mdName, is); }
	
	/**
	 * Digests arbitrary streams
	 * 
	 * @param mdName Be sure to pass a valid name for <em>MessageDigest</em>.
	 */	
	public static byte[] digest(int bufferSize, String mdName, InputStream is) throws IOException, DigestException, NoSuchAlgorithmException {
		// An unknown algorithm name throws NoSuchAlgorithmException here; md.digest() finishes the
		// hash and resets the instance.
		MessageDigest md = MessageDigest.getInstance(mdName);
		digest(bufferSize, md, is);
		return md.digest(); }
	
	public static MessageDigest digest(MessageDigest md, InputStream is) throws IOException, DigestException, NoSuchAlgorithmException {
		return digest(BUFFER_SIZE, md, is); }
			
	/**
	 * Feeds the stream into md piece by piece until a read returns 0 or -1. It returns the same
	 * instance, so the caller can add more data or finish it.
	 */
	public static MessageDigest digest(int bufferSize, MessageDigest md, InputStream is) throws IOException, DigestException, NoSuchAlgorithmException {
		byte[] bs = new byte[bufferSize];
		while(true) {
			int r=is.read(bs);
			if(r<=0) return md;
			md.update(bs, 0, r); }
		}
		
	
}
