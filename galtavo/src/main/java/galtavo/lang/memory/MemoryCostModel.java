/*
 * Lists the sizes that JavaMemoryUsage and MemoryCalculator combine into estimates: the alignment
 * unit, the object header, a cost per field type, and for arrays a header and a per-element scale
 * for each element type. Skeleton supplies only toString, so every implementation must still
 * provide all getters.
 */
package galtavo.lang.memory;

public interface MemoryCostModel {
	// object
	public int allocAlign();
	/**
	 * Fixed cost of every object, added to its summed field costs before alignment.
	 */
	public int objectHeader();
	public int referenceField();
	/**
	 * Cost charged for each instance field of the named type. MemoryCalculator adds these per
	 * field, and the JavaMemoryUsage boxed helpers use one each.
	 */
	public int booleanField();
	public int charField();
	public int byteField();
	public int shortField();
	public int intField();
	public int longField();
	public int floatField();
	public int doubleField();
	// array
	public int referenceArrayHeader();
	/**
	 * Header per element type, which JavaMemoryUsage adds to length times the matching scale.
	 * Under B32, an int[3] comes to 12 + 3*4 = 24 before alignment.
	 */
	public int booleanArrayHeader();
	public int charArrayHeader();
	public int byteArrayHeader();
	public int shortArrayHeader();
	public int intArrayHeader();
	public int longArrayHeader();
	public int floatArrayHeader();
	public int doubleArrayHeader();
	/**
	 * Bytes per array element, kept apart from the field costs because the two can differ: B32
	 * charges 4 for a byte field but 1 per byte element.
	 */
	public int referenceScale();
	public int booleanScale();
	public int charScale();
	public int byteScale();
	public int shortScale();
	public int intScale();
	public int longScale();
	public int floatScale();
	public int doubleScale();
	
	/**
	 * Lists every value by name, so two models can be compared from their printed form.
	 */
	public static abstract class Skeleton implements MemoryCostModel {
		@Override public String toString() {
			return "MemoryCostModel["
					+ "allocAlign: " + allocAlign()
					+ ", objectHeader: " + objectHeader()
					+ ", referenceField: " + referenceField()
					+ ", booleanField: " + booleanField()
					+ ", charField: " + charField()
					+ ", byteField: " + byteField()
					+ ", shortField: " + shortField()
					+ ", intField: " + intField()
					+ ", longField: " + longField()
					+ ", floatField: " + floatField()
					+ ", doubleField: " + doubleField()
					+ ", referenceArrayHeader: " + referenceArrayHeader()
					+ ", booleanArrayHeader: " + booleanArrayHeader()
					+ ", charArrayHeader: " + charArrayHeader()
					+ ", byteArrayHeader: " + byteArrayHeader()
					+ ", shortArrayHeader: " + shortArrayHeader()
					+ ", intArrayHeader: " + intArrayHeader()
					+ ", longArrayHeader: " + longArrayHeader()
					+ ", floatArrayHeader: " + floatArrayHeader()
					+ ", doubleArrayHeader: " + doubleArrayHeader()
					+ ", referenceScale: " + referenceScale()
					+ ", booleanScale: " + booleanScale()
					+ ", charScale: " + charScale()
					+ ", byteScale: " + byteScale()
					+ ", shortScale: " + shortScale()
					+ ", intScale: " + intScale()
					+ ", longScale: " + longScale()
					+ ", floatScale: " + floatScale()
					+ ", doubleScale: " + doubleScale()
					+ "]";
		}
	}
}
