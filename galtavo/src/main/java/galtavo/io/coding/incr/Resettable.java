/*
 * A component whose state can be reset to start over.
 */
package galtavo.io.coding.incr;

public interface Resettable
{
    void reset();
}
