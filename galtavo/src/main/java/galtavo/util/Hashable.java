/*
 * lets an object add itself to a Hasher; Hasher.Do reads the result from the returned hasher.
 */
package galtavo.util;

public interface Hashable {

	public Hasher hashTo(Hasher her);

}
