/*
 * Declares an abstract IntSet implementation that adds no members of its own.
 */
package galtavo.util;

public abstract class EmptyIntSet implements IntSet {}
