package galtavo.net;

import java.lang.reflect.Field;

import javax.net.SocketFactory;

/**
 * <p>Instala una nueva instancia de {@link SocketFactory} como la
 * fábrica de sockets.</p>
 */
public class SocketFactoryTrait
{
  /**
   * <p>Instala <var>factory</var> como la implementación de
   * {@link SocketFactory}.</p>
   */
  public static
  void setDefault(SocketFactory factory)
  {
    try {
      // Writes the private static field that caches SocketFactory.getDefault()'s result, so later
      // getDefault calls return factory.
      Field theFactoryField=SocketFactory.class.getDeclaredField("theFactory");
      theFactoryField.setAccessible(true);
      // The write holds the SocketFactory class lock, the same lock any static synchronized method
      // of that class takes.
      synchronized(SocketFactory.class) { theFactoryField.set(null,factory); }
    } catch(NoSuchFieldException excp) {
      // A missing field or a refused access are both reported as UnsupportedOperationException.
      throw new UnsupportedOperationException
        ("This Java runtime doesn't implements SocketFactory in the Sun way");
    } catch(IllegalAccessException excp) {
      throw new UnsupportedOperationException
        ("This Java runtime doesn't implements SocketFactory in the Sun way");
    } 
  }
}
