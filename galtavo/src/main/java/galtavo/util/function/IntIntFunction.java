/*
 * Function taking two int arguments and returning an object result.
 */
package galtavo.util.function;

public interface IntIntFunction<R> {
	R apply(int a, int b);
}
