/*
 * Provides two fixed cost models, B32 and B64, and one measured model, NATIVE, which is computed
 * once when the class initializes. If creating UnsafeMemoryCostModelCalculator or calling its
 * model() throws an Exception, the stack trace goes to System.err and NATIVE stays null.
 * NATIVE_OR_32 gives code a model that is never null, because it falls back to B32 in that case.
 */
package galtavo.lang.memory;

public class JavaMemoryCostModels {
	/**
	 * arrayHeader sets all nine per-type array headers at once, and snapshot then wraps the
	 * builder in a MemoryCostModelBundle.
	 */
	public static final MemoryCostModel B32 = new MemoryCostModelBuilder()
			.allocAlign(4)
			.objectHeader(12)
			.referenceField(4)
			.booleanField(4)
			.charField(4)
			.byteField(4)
			.shortField(4)
			.intField(4)
			.longField(8)
			.floatField(4)
			.doubleField(8)
			.arrayHeader(12)
			.referenceScale(4)
			.booleanScale(1)
			.charScale(2)
			.byteScale(1)
			.shortScale(2)
			.intScale(4)
			.longScale(8)
			.floatScale(4)
			.doubleScale(8)
			.snapshot();
	public static final MemoryCostModel B64 = new MemoryCostModelBuilder()
			.allocAlign(8)
			.objectHeader(16)
			.referenceField(8)
			.booleanField(4)
			.charField(4)
			.byteField(4)
			.shortField(4)
			.intField(4)
			.longField(8)
			.floatField(4)
			.doubleField(8)
			.arrayHeader(16)
			.referenceScale(8)
			.booleanScale(1)
			.charScale(2)
			.byteScale(1)
			.shortScale(2)
			.intScale(4)
			.longScale(8)
			.floatScale(4)
			.doubleScale(8)
			.snapshot();
	public static final MemoryCostModel NATIVE;
	public static final MemoryCostModel NATIVE_OR_32;
	static {
		// An Error thrown by the calculator is not caught by the Exception handler, so it fails
		// initialization of this class.
		MemoryCostModel mcm = null;
		try {
			mcm = new UnsafeMemoryCostModelCalculator().model();
		} catch (Exception ignored) {
			ignored.printStackTrace(System.err);
		}
		NATIVE = mcm;
		NATIVE_OR_32 = mcm != null ? mcm : B32;
	}
}
