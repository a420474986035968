package galtavo.lang;

/** A function without argument */
public interface Function0<T> {
    /** An invocation to a function */
    T eval();
}
