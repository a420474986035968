/*
 * Adds to MeMe a single method that returns a long usage figure computed against a
 * JavaMemoryUsage.
 */
package galtavo.lang.memory;

public interface MutMeMe extends MeMe
{
	public long spineMemoryUsage(JavaMemoryUsage usage);
}
