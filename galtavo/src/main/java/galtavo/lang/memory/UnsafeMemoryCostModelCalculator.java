/*
 * Measures the running JVM's object and array layout through sun.misc.Unsafe and collects the
 * results in a MemoryCostModelBuilder. model() runs three fill steps in turn: alignment, then
 * object header and field sizes, then array headers and scales. It then returns the builder's
 * snapshot. Object values come from the field offsets of small private probe classes, while array
 * values are read directly from Unsafe's base-offset and index-scale constants.
 */
package galtavo.lang.memory;

import galtavo.misc.Unshave;

import sun.misc.Unsafe;

public class UnsafeMemoryCostModelCalculator
{
	/**
	 * There is one builder per calculator, and each model() call refills it with the same
	 * measurements before taking a new snapshot.
	 */
	protected final MemoryCostModelBuilder builder =
			new MemoryCostModelBuilder();

	public MemoryCostModel model() throws NoSuchFieldException
	{
		this.fillBuilder();
		return this.builder.snapshot();
	}

	protected void fillBuilder() throws NoSuchFieldException
	{
		this.fillAllocAlign();
		this.fillObjectHeaderAndFields();
		this.fillArrayHeadersAndScales();
	}

	/**
	 * The distance from the superclass's byte x to the subclass's byte y is taken as the
	 * alignment; for example, offsets 12 and 16 give 4.
	 */
	protected void fillAllocAlign() throws NoSuchFieldException
	{
		this.builder.allocAlign(
			offset(Tiny_Tiny.class, "y") - offset(Tiny_Tiny.class, "x"));
	}

	protected void fillObjectHeaderAndFields() throws NoSuchFieldException
	{
		// The object header is the offset of Tiny's only field. Each field size is the larger gap
		// from subject to sentinel across two probe classes, one whose sentinel is a byte and one
		// whose sentinel is a long. Long and double sizes are fixed at 8 rather than measured.
		this.builder.objectHeader(offset(Tiny.class, "x"))
			.referenceField(maxDiff(ReferenceTiny.class, ReferenceBig.class,
				"subject", "sentinel"))
			.booleanField(maxDiff(BooleanTiny.class, BooleanBig.class,
				"subject", "sentinel"))
			.charField(maxDiff(CharTiny.class, CharBig.class,
				"subject", "sentinel"))
			.byteField(maxDiff(ByteTiny.class, ByteBig.class,
				"subject", "sentinel"))
			.shortField(maxDiff(ShortTiny.class, ShortBig.class,
				"subject", "sentinel"))
			.intField(maxDiff(IntTiny.class, IntBig.class,
				"subject", "sentinel"))
			.floatField(maxDiff(FloatTiny.class, FloatBig.class,
				"subject", "sentinel"))
			.longField(8)
			.doubleField(8);
	}

	protected void fillArrayHeadersAndScales()
	{
		this.builder.referenceArrayHeader(Unsafe.ARRAY_OBJECT_BASE_OFFSET)
			.booleanArrayHeader(Unsafe.ARRAY_BOOLEAN_BASE_OFFSET)
			.charArrayHeader(Unsafe.ARRAY_CHAR_BASE_OFFSET)
			.byteArrayHeader(Unsafe.ARRAY_BYTE_BASE_OFFSET)
			.shortArrayHeader(Unsafe.ARRAY_SHORT_BASE_OFFSET)
			.intArrayHeader(Unsafe.ARRAY_INT_BASE_OFFSET)
			.longArrayHeader(Unsafe.ARRAY_LONG_BASE_OFFSET)
			.floatArrayHeader(Unsafe.ARRAY_FLOAT_BASE_OFFSET)
			.doubleArrayHeader(Unsafe.ARRAY_DOUBLE_BASE_OFFSET)

			.referenceScale(Unsafe.ARRAY_OBJECT_INDEX_SCALE)
			.booleanScale(Unsafe.ARRAY_BOOLEAN_INDEX_SCALE)
			.charScale(Unsafe.ARRAY_CHAR_INDEX_SCALE)
			.byteScale(Unsafe.ARRAY_BYTE_INDEX_SCALE)
			.shortScale(Unsafe.ARRAY_SHORT_INDEX_SCALE)
			.intScale(Unsafe.ARRAY_INT_INDEX_SCALE)
			.longScale(Unsafe.ARRAY_LONG_INDEX_SCALE)
			.floatScale(Unsafe.ARRAY_FLOAT_INDEX_SCALE)
			.doubleScale(Unsafe.ARRAY_DOUBLE_INDEX_SCALE);
	}

	/**
	 * getField finds only public fields, which is why every probe field is public; a misspelt name
	 * throws NoSuchFieldException. The long offset is narrowed to int.
	 */
	protected static int offset(Class klass, String field)
			throws NoSuchFieldException
	{
		return (int)Unshave.theUnsafe.objectFieldOffset(klass.getField(field));
	}

	/**
	 * Taking the maximum keeps the positive gap if the layout puts sentinel before subject in one
	 * of the two classes; for example, gaps of 4 and -4 yield 4.
	 */
	protected static int maxDiff(
			Class klass1, Class klass2,
			String field1, String field2)
			throws NoSuchFieldException
	{
		return Math.max(
			offset(klass1, field2) - offset(klass1, field1),
			offset(klass2, field2) - offset(klass2, field1));
	}

	private static class Tiny
	{
		public byte x;

	}

	private static class Tiny_Tiny extends Tiny
	{
		public byte y;
	}

	private static class ReferenceTiny
	{
		public Object subject;
		public byte sentinel;
	}

	private static class ReferenceBig
	{
		public Object subject;
		public long sentinel;
	}

	private static class BooleanTiny
	{
		public boolean subject;
		public byte sentinel;
	}

	private static class BooleanBig
	{
		public boolean subject;
		public long sentinel;
	}

	private static class CharTiny
	{
		public char subject;
		public byte sentinel;
	}

	private static class CharBig
	{
		public char subject;
		public long sentinel;
	}

	private static class ByteTiny
	{
		public byte subject;
		public byte sentinel;
	}

	private static class ByteBig
	{
		public byte subject;
		public long sentinel;
	}

	private static class ShortTiny
	{
		public short subject;
		public byte sentinel;
	}

	private static class ShortBig
	{
		public short subject;
		public long sentinel;
	}

	private static class IntTiny
	{
		public int subject;
		public byte sentinel;
	}

	private static class IntBig
	{
		public int subject;
		public long sentinel;
	}

	private static class FloatTiny
	{
		public float subject;
		public byte sentinel;
	}

	private static class FloatBig
	{
		public float subject;
		public long sentinel;
	}
}
