/*
 * Holds a fixed copy of every size and offset a MemoryCostModel reports: alignment, object header,
 * per-type field sizes, per-type array headers and per-type array element scales. The constructor
 * reads each of the source model's 29 accessors exactly once and stores each result in a final
 * field. Each overriding accessor returns its field unchanged, so the bundle never consults the
 * source again and does not see later changes to it.
 */
package galtavo.lang.memory;

public class MemoryCostModelBundle extends MemoryCostModel.Skeleton
{
	/**
	 * Copied from the source without any check; this class applies no rounding or validation to
	 * any of its values.
	 */
	protected final int allocAlign;

	protected final int objectHeader;

	/**
	 * The nine field sizes, from referenceField through doubleField, each give the cost charged
	 * for one field of that type.
	 */
	protected final int referenceField;

	protected final int booleanField;

	protected final int charField;

	protected final int byteField;

	protected final int shortField;

	protected final int intField;

	protected final int longField;

	protected final int floatField;

	protected final int doubleField;

	/**
	 * The array header sizes cover the same nine element types as the field sizes, one value per
	 * type.
	 */
	protected final int referenceArrayHeader;

	protected final int booleanArrayHeader;

	protected final int charArrayHeader;

	protected final int byteArrayHeader;

	protected final int shortArrayHeader;

	protected final int intArrayHeader;

	protected final int longArrayHeader;

	protected final int floatArrayHeader;

	protected final int doubleArrayHeader;

	/**
	 * The element scales pair with the matching array headers. This class only stores them and
	 * does no arithmetic with either.
	 */
	protected final int referenceScale;

	protected final int booleanScale;

	protected final int charScale;

	protected final int byteScale;

	protected final int shortScale;

	protected final int intScale;

	protected final int longScale;

	protected final int floatScale;

	protected final int doubleScale;

	/**
	 * A null source throws NullPointerException at the first read. Because every field is final
	 * and assigned here, a finished bundle cannot change afterwards.
	 */
	public MemoryCostModelBundle(MemoryCostModel other)
	{
		this.allocAlign = other.allocAlign();
		this.objectHeader = other.objectHeader();
		this.referenceField = other.referenceField();
		this.booleanField = other.booleanField();
		this.charField = other.charField();
		this.byteField = other.byteField();
		this.shortField = other.shortField();
		this.intField = other.intField();
		this.longField = other.longField();
		this.floatField = other.floatField();
		this.doubleField = other.doubleField();
		this.referenceArrayHeader = other.referenceArrayHeader();
		this.booleanArrayHeader = other.booleanArrayHeader();
		this.charArrayHeader = other.charArrayHeader();
		this.byteArrayHeader = other.byteArrayHeader();
		this.shortArrayHeader = other.shortArrayHeader();
		this.intArrayHeader = other.intArrayHeader();
		this.longArrayHeader = other.longArrayHeader();
		this.floatArrayHeader = other.floatArrayHeader();
		this.doubleArrayHeader = other.doubleArrayHeader();
		this.referenceScale = other.referenceScale();
		this.booleanScale = other.booleanScale();
		this.charScale = other.charScale();
		this.byteScale = other.byteScale();
		this.shortScale = other.shortScale();
		this.intScale = other.intScale();
		this.longScale = other.longScale();
		this.floatScale = other.floatScale();
		this.doubleScale = other.doubleScale();
	}

	/**
	 * Each accessor below returns its stored copy and calls neither MemoryCostModel.Skeleton nor
	 * the source model.
	 */
	@Override
	public int allocAlign()
	{
		return this.allocAlign;
	}

	@Override
	public int objectHeader()
	{
		return this.objectHeader;
	}

	@Override
	public int referenceField()
	{
		return this.referenceField;
	}

	@Override
	public int booleanField()
	{
		return this.booleanField;
	}

	@Override
	public int charField()
	{
		return this.charField;
	}

	@Override
	public int byteField()
	{
		return this.byteField;
	}

	@Override
	public int shortField()
	{
		return this.shortField;
	}

	@Override
	public int intField()
	{
		return this.intField;
	}

	@Override
	public int longField()
	{
		return this.longField;
	}

	@Override
	public int floatField()
	{
		return this.floatField;
	}

	@Override
	public int doubleField()
	{
		return this.doubleField;
	}

	@Override
	public int referenceArrayHeader()
	{
		return this.referenceArrayHeader;
	}

	@Override
	public int booleanArrayHeader()
	{
		return this.booleanArrayHeader;
	}

	@Override
	public int charArrayHeader()
	{
		return this.charArrayHeader;
	}

	@Override
	public int byteArrayHeader()
	{
		return this.byteArrayHeader;
	}

	@Override
	public int shortArrayHeader()
	{
		return this.shortArrayHeader;
	}

	@Override
	public int intArrayHeader()
	{
		return this.intArrayHeader;
	}

	@Override
	public int longArrayHeader()
	{
		return this.longArrayHeader;
	}

	@Override
	public int floatArrayHeader()
	{
		return this.floatArrayHeader;
	}

	@Override
	public int doubleArrayHeader()
	{
		return this.doubleArrayHeader;
	}

	@Override
	public int referenceScale()
	{
		return this.referenceScale;
	}

	@Override
	public int booleanScale()
	{
		return this.booleanScale;
	}

	@Override
	public int charScale()
	{
		return this.charScale;
	}

	@Override
	public int byteScale()
	{
		return this.byteScale;
	}

	@Override
	public int shortScale()
	{
		return this.shortScale;
	}

	@Override
	public int intScale()
	{
		return this.intScale;
	}

	@Override
	public int longScale()
	{
		return this.longScale;
	}

	@Override
	public int floatScale()
	{
		return this.floatScale;
	}

	@Override
	public int doubleScale()
	{
		return this.doubleScale;
	}

}
