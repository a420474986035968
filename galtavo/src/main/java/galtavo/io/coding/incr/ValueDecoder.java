/*
 * A decoder whose finished result is read with value(); Skeleton keeps that result in a field.
 */
package galtavo.io.coding.incr;

public interface ValueDecoder<T> extends Decoder
{
    T value();
    
    public static abstract class Skeleton<T> implements ValueDecoder<T>
    {
        protected T value;
        
        public Skeleton() {value = null;}
        
        public T value() {
            // Reading clears the field, so a second call returns null.
            final T result = value;
            value = null;
            return result;
        }
    }
}
