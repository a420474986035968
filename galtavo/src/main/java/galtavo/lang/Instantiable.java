package galtavo.lang;

/** Objects able to create a new empty instance */
public interface Instantiable {
    Object newEmpty();
}
