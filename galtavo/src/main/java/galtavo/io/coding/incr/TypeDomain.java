/*
 * Describes the values a scheme handles: a class, a membership test and a checked cast.
 */
package galtavo.io.coding.incr;

public interface TypeDomain<T>
{
    Class<? super T> domain();
    
    boolean accepts(Object obj);
    
    T cast(Object obj);
    
    public static class FullClassButNull<T> implements TypeDomain<T>
    {
        protected final Class<T> klass;
            
        public FullClassButNull(final Class<T> klass) {this.klass = klass;}
            
        public Class<? super T> domain() {return klass;}
            
        /**
         * isInstance is false for null, so this domain never accepts null.
         */
        public boolean accepts(final Object obj) {return klass.isInstance(obj);}
            
        public T cast(final Object obj) {return klass.cast(obj);}
            
        public String toString() {return "TypeDomain[" + klass + "]";}
    }
}
