/*
 * Serves as a mutable builder that is also a MemoryCostModel in its own right. Getters read the
 * live fields, chainable setters write them, and snapshot passes the builder to a new
 * MemoryCostModelBundle. JavaMemoryCostModels sets every value in one chain and then calls
 * snapshot.
 */
package galtavo.lang.memory;

public class MemoryCostModelBuilder extends MemoryCostModel.Skeleton {
	// object
	protected int allocAlign = 0;
	/**
	 * Each field starts at 0 and stays 0 until its setter runs, so a value left unset is reported
	 * as 0, and JavaMemoryUsage adds nothing for it.
	 */
	protected int objectHeader = 0;
	protected int referenceField = 0;
	protected int booleanField = 0;
	protected int charField = 0;
	protected int byteField = 0;
	protected int shortField = 0;
	protected int intField = 0;
	protected int longField = 0;
	protected int floatField = 0;
	protected int doubleField = 0;
	// array
	protected int referenceArrayHeader = 0;
	/**
	 * Together with referenceArrayHeader, there is one header per array element type.
	 * JavaMemoryUsage picks the header that matches the array it prices, so int[] uses
	 * intArrayHeader and Object[] uses referenceArrayHeader.
	 */
	protected int booleanArrayHeader = 0;
	protected int charArrayHeader = 0;
	protected int byteArrayHeader = 0;
	protected int shortArrayHeader = 0;
	protected int intArrayHeader = 0;
	protected int longArrayHeader = 0;
	protected int floatArrayHeader = 0;
	protected int doubleArrayHeader = 0;
	/**
	 * Per-element bytes, multiplied by the array length before the header is added; with intScale
	 * 4, an int[10] contributes 40 bytes of elements.
	 */
	protected int referenceScale = 0;
	protected int booleanScale = 0;
	protected int charScale = 0;
	protected int byteScale = 0;
	protected int shortScale = 0;
	protected int intScale = 0;
	protected int longScale = 0;
	protected int floatScale = 0;
	protected int doubleScale = 0;
	
	/**
	 * Each call makes a new MemoryCostModelBundle from this builder. Setters called afterwards
	 * still change the builder itself.
	 */
	public MemoryCostModel snapshot() { return new MemoryCostModelBundle(this); }
	
	/**
	 * Because the getters read the live fields, a JavaMemoryUsage given the builder itself instead
	 * of a snapshot sees every later setter call.
	 */
	@Override public int allocAlign() { return allocAlign; }
	@Override public int objectHeader() { return objectHeader; }
	@Override public int referenceField() { return referenceField; }
	@Override public int booleanField() { return booleanField; }
	@Override public int charField() { return charField; }
	@Override public int byteField() { return byteField; }
	@Override public int shortField() { return shortField; }
	@Override public int intField() { return intField; }
	@Override public int longField() { return longField; }
	@Override public int floatField() { return floatField; }
	@Override public int doubleField() { return doubleField; }
	
	@Override public int referenceArrayHeader() { return referenceArrayHeader; }
	@Override public int booleanArrayHeader() { return booleanArrayHeader; }
	@Override public int charArrayHeader() { return charArrayHeader; }
	@Override public int byteArrayHeader() { return byteArrayHeader; }
	@Override public int shortArrayHeader() { return shortArrayHeader; }
	@Override public int intArrayHeader() { return intArrayHeader; }
	@Override public int longArrayHeader() { return longArrayHeader; }
	@Override public int floatArrayHeader() { return floatArrayHeader; }
	@Override public int doubleArrayHeader() { return doubleArrayHeader; }
	
	@Override public int referenceScale() { return referenceScale; }
	@Override public int booleanScale() { return booleanScale; }
	@Override public int charScale() { return charScale; }
	@Override public int byteScale() { return byteScale; }
	@Override public int shortScale() { return shortScale; }
	@Override public int intScale() { return intScale; }
	@Override public int longScale() { return longScale; }
	@Override public int floatScale() { return floatScale; }
	@Override public int doubleScale() { return doubleScale; }
	
	/**
	 * Each setter stores its argument with no range check and returns this, so calls chain in any
	 * order and a later call to the same setter overwrites an earlier one.
	 */
	public MemoryCostModelBuilder allocAlign(int x) { allocAlign = x; return this; }
	public MemoryCostModelBuilder objectHeader(int x) { objectHeader = x; return this; }
	public MemoryCostModelBuilder referenceField(int x) { referenceField = x; return this; }
	public MemoryCostModelBuilder booleanField(int x) { booleanField = x; return this; }
	public MemoryCostModelBuilder charField(int x) { charField = x; return this; }
	public MemoryCostModelBuilder byteField(int x) { byteField = x; return this; }
	public MemoryCostModelBuilder shortField(int x) { shortField = x; return this; }
	public MemoryCostModelBuilder intField(int x) { intField = x; return this; }
	public MemoryCostModelBuilder longField(int x) { longField = x; return this; }
	public MemoryCostModelBuilder floatField(int x) { floatField = x; return this; }
	public MemoryCostModelBuilder doubleField(int x) { doubleField = x; return this; }
	
	/**
	 * Sets all nine array headers through the per-type setters. Per-type calls made afterwards
	 * override single entries, so arrayHeader(16).byteArrayHeader(12) leaves byte arrays at 12 and
	 * every other array type at 16.
	 */
	public MemoryCostModelBuilder arrayHeader(int x) {
		return referenceArrayHeader(x).booleanArrayHeader(x).charArrayHeader(x)
				.byteArrayHeader(x).shortArrayHeader(x).intArrayHeader(x)
				.longArrayHeader(x).floatArrayHeader(x).doubleArrayHeader(x); }
	public MemoryCostModelBuilder referenceArrayHeader(int x) { referenceArrayHeader = x; return this; }
	public MemoryCostModelBuilder booleanArrayHeader(int x) { booleanArrayHeader = x; return this; }
	public MemoryCostModelBuilder charArrayHeader(int x) { charArrayHeader = x; return this; }
	public MemoryCostModelBuilder byteArrayHeader(int x) { byteArrayHeader = x; return this; }
	public MemoryCostModelBuilder shortArrayHeader(int x) { shortArrayHeader = x; return this; }
	public MemoryCostModelBuilder intArrayHeader(int x) { intArrayHeader = x; return this; }
	public MemoryCostModelBuilder longArrayHeader(int x) { longArrayHeader = x; return this; }
	public MemoryCostModelBuilder floatArrayHeader(int x) { floatArrayHeader = x; return this; }
	public MemoryCostModelBuilder doubleArrayHeader(int x) { doubleArrayHeader = x; return this; }
	
	/**
	 * No grouped setter exists for the scales, so each of the nine has to be set on its own, as
	 * JavaMemoryCostModels does.
	 */
	public MemoryCostModelBuilder referenceScale(int x) { referenceScale = x; return this; }
	public MemoryCostModelBuilder booleanScale(int x) { booleanScale = x; return this; }
	public MemoryCostModelBuilder charScale(int x) { charScale = x; return this; }
	public MemoryCostModelBuilder byteScale(int x) { byteScale = x; return this; }
	public MemoryCostModelBuilder shortScale(int x) { shortScale = x; return this; }
	public MemoryCostModelBuilder intScale(int x) { intScale = x; return this; }
	public MemoryCostModelBuilder longScale(int x) { longScale = x; return this; }
	public MemoryCostModelBuilder floatScale(int x) { floatScale = x; return this; }
	public MemoryCostModelBuilder doubleScale(int x) { doubleScale = x; return this; }
}
