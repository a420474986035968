/*
 * Implemented by types that return their own memory estimate, computed with the given
 * JavaMemoryUsage.
 */
package galtavo.lang.memory;

public interface MeMe {
	long memoryUsage(JavaMemoryUsage jmu);
}
