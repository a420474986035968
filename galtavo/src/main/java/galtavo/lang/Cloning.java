package galtavo.lang;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Cloning utils.
 */
public class Cloning {

  /**
   * Resolved once. `Object.clone` is protected, so it is made accessible to be callable on any
   * object.
   */
  protected static final Method CLONE_METHOD;

  static {
    try {
      CLONE_METHOD = Object.class.getDeclaredMethod("clone");
    } catch (NoSuchMethodException| SecurityException e) {
      //This should not be possible.
      throw new RuntimeException(e);
    }
    CLONE_METHOD.setAccessible(true);
  }

	/**
	 * The unchecked variants wrap only `CloneNotSupportedException`, as
	 * `IllegalArgumentException`. Other exceptions pass through unchanged.
	 */
	public static Object uncheckedClone(Object obj) {
		try {
			return clone(obj);
		} catch (CloneNotSupportedException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Object uncheckedSpecificClone(Object obj) {
		try {
			return specificClone(obj);
		} catch (CloneNotSupportedException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Object uncheckedNewEmpty(Object obj) {
		try {
			return newEmpty(obj);
		} catch (CloneNotSupportedException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Invokes `Object.clone()`.
	 *
	 * @apiNote
	 * - Throws [[CloneNotSupportedException]] whether the object is not [[Cloneable]].
	 * - Uses [[CLONE_METHOD]] cache rather than resolve specific method every time.
	 * - One can use [[specificClone]] to always throw [[CloneNotSupportedException]]
	 *   whether [[clone]] method is not declared public.
	 */
	public static Object clone(Object obj)
    throws CloneNotSupportedException
  {
  	// Null in gives null out, with no exception.
  	if (obj == null) return null;
		return cloneWith(CLONE_METHOD, obj);
	}

	/**
	 * Invokes the specialized [[clone]] method if declared public,
	 * throws [[CloneNotSupportedException]] otherwise.
   *
	 * @apiNote
	 * - Throws [[CloneNotSupportedException]] whether the specialized [[clone]]
	 *   method is not declared public.
	 * - One can use [[clone]] to invoke `Object.clone()` instead.
 	 * - The clone method resolution is done every time,
	 *   one can use [[cloneWith]] API dealing with [[Method]] cache
   *   to handle this if this is an issue.
 	 */
	public static Object specificClone(Object obj)
    throws CloneNotSupportedException
  {
  	if (obj == null) return null;
  	// `getMethod` sees only public methods, inherited ones included. A class whose `clone` is
  	// still protected fails here.
  	return cloneWith(getCloneMethod(obj.getClass()), obj);
  }

	/**
	 * Invokes the given [[Method]] returning the clone.
	 */
	public static Object cloneWith(Method clone, Object obj)
    throws CloneNotSupportedException
	{
		// `Cloneable` is checked before invoking, so objects that are not cloneable fail here
		// rather than inside the reflective call.
		if (!(obj instanceof Cloneable)) { 
      throw new CloneNotSupportedException(); 
    } else {
			Throwable error = null;
			try {
				// An exception thrown by `clone` itself is unwrapped from
				// `InvocationTargetException` before being handed on.
				return clone.invoke(obj);
			} catch (InvocationTargetException e) {
				//rethrow cause if casted
				error = e.getTargetException();
			} catch (IllegalAccessException e) {
				//cannot clone the object
				error = e;
			}
			throw ExceptionTrait.throwIfUncheckedOrGetAs(CloneNotSupportedException.class, error);
    }
	}

	/**
	 * Gets the [[Method]] for a class specialized [[clone]] method, if declared.
	 */
	public static Method getCloneMethod(Class<?> klass)
    throws CloneNotSupportedException
	{
		try {
			return klass.getMethod("clone");
    } catch (NoSuchMethodException | SecurityException e) {
    	throw cannotCloneError("While getting 'clone' method", e);
		}
	}

	/**
	 * Creates an "empty" object to be filled maybe in a deep cloning somehow.
	 */
	public static Object newEmpty(Object obj)
    throws CloneNotSupportedException
  {
  	if (obj == null) return null;
  	// `Instantiable` objects build their own empty instance. Others need an accessible no-arg
  	// constructor, and reflective failures become `CloneNotSupportedException`.
  	if (obj instanceof Instantiable) {
  		return ((Instantiable) obj).newEmpty();
  	} else {
			try {
				return obj.getClass().newInstance();
			} catch (ReflectiveOperationException e) {
				throw cannotCloneError("While invoking empty constructor", e);
			}
  	}
  }

	public static CloneNotSupportedException cannotCloneError(String what, Throwable cause) {
		CloneNotSupportedException error = new CloneNotSupportedException(what);
		// The cause is attached with `initCause`, since this exception's constructor takes only a
		// message.
		error.initCause(cause);
		return error;
	}

}
