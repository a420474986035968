/*
 * Registry of tagged domains, looked up by code or by value.
 */
package galtavo.io.coding.incr;

public interface TagHub<T extends TaggedDomain<?>>
{
    TagHub<T> add(final T td);
    
    T get(final int code);
    
    T get(final Object x);
}
