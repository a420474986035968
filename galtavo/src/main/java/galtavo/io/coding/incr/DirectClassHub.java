/*
 * Registry of tagged domains, looked up either by integer code or by value. Value lookup uses the
 * value's exact runtime class, and null goes to the first added domain that accepts null.
 */
package galtavo.io.coding.incr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectClassHub<T extends TaggedDomain<?>> implements TagHub<T>
{
    protected final Map<Integer, T> tdByCode;
    protected final Map<Class, List<T>> tdsByClass;
    protected T forNull;
    
    public DirectClassHub() {
        tdByCode = new HashMap<>();
        tdsByClass = new HashMap<>();
        forNull = null;
    }
    
    public DirectClassHub<T> add(final T td) {
        // A repeated code replaces the earlier entry for code lookup, while the class list keeps
        // both.
        tdByCode.put(td.code(), td);
        if ((forNull == null) && td.accepts(null)) forNull = td;
        
        final Class klass = td.domain();
        
        List<T> tds = tdsByClass.get(klass);
        if (tds == null) {
            tds = new ArrayList<>();
            tdsByClass.put(klass, tds);
        }
        tds.add(td);
        
        return this;
    }
    
    public T get(final int code) {return tdByCode.get(code);}
    
    public T get(final Object x) {
        if (x == null) return forNull;
        else {
            final Class klass = x.getClass();
            // Exact class only: a subclass instance does not match a domain registered under its
            // superclass, and the first accepting domain in add order wins.
            final List<T> tds = tdsByClass.get(x.getClass());
            if (tds != null) {
                for (T td : tds) {
                    if (td.accepts(x)) return td;
                }
            }
            return null;
        }
    }
}
