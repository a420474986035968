/*
 * Collects bytes into a buffer. FixedSize writes into a caller's array from a start index and
 * never grows it, moving its end forward with each add. store returns that array, and init and end
 * bound the written range that toString decodes and bytes passes to ArrayTrait.adjust.
 */
package galtavo.text.parsing;

import galtavo.io.Charsets;
import galtavo.util.ArrayTrait;

public interface T8Builder
{
	public void add(final byte b);
	
	public void add(final byte b, final int idx);
	
	public void add(final byte[] bs, final int off, final int len);
	
	public byte[] bytes();
	
	public byte[] store();
	
	public int init();
	
	public int end();
	
	public int length();
	
	public static class FixedSize
	implements T8Builder
	{
		protected final byte[] bs;
		protected final int init;
		/**
		 * Next write position; length is off minus init.
		 */
		protected int off;
		
		public FixedSize(final byte[] bs, final int init)
		{
			this.bs = bs;
			this.init = init;
			this.off = init;
		}
		
		@Override
		public byte[] store()
		{
			return bs;
		}
		
		@Override
		public int init()
		{
			return init;
		}
		
		@Override
		public int end()
		{
			return off;
		}
		
		@Override
		public int length()
		{
			return off-init;
		}
		
		public static FixedSize on(final byte[] bs)
		{
			return on(bs,0);
		}
		
		public static FixedSize on(final byte[] bs, final int init)
		{
			return new FixedSize(bs,init);
		}
		
		public static FixedSize allocate(final int size)
		{
			return on(new byte[size]);
		}
		
		@Override
		public void add(final byte b)
		{
			// No capacity check: writing past the array's end throws
			// ArrayIndexOutOfBoundsException, so the array must be sized for everything added.
			bs[off++] = b;
		}
		
		@Override
		public void add(final byte b, final int off)
		{
			// Writes at an absolute index but always advances the end by one, so a caller that
			// fills positions end to end+n-1 in any order leaves off at end+n.
			bs[off] = b;
			
			++(this.off);
		}
		
		@Override
		public void add(final byte[] bs, final int off, final int len)
		{
			System.arraycopy(bs,off,this.bs,this.off,len);
			
			this.off += len;
		}
		
		@Override
		public String toString()
		{
			return Charsets.utf8(bs,init,off-init);
		}
		
		@Override
		public byte[] bytes()
		{
			return ArrayTrait.adjust(bs,init,off-init);
		}
	}
}
