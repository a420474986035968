/*
 * Gives direct access to array memory through sun.misc.Unsafe, which it fetches by reflection
 * along with each array type's base offset and index scale. The static initializer loads all of
 * these once, and any failure stops the class from loading. base gives the offset of element 0 for
 * an array type, and off adds index times scale for byte arrays. The get and put methods read or
 * write bytes, shorts, chars, ints and longs at any byte index of a byte array.
 */
package galtavo.misc;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public class Unshave {

  /**
   * Read reflectively from Unsafe's private static field of the same name; every accessor below
   * goes through it.
   */
  public static final Unsafe theUnsafe;

  /**
   * Copied from Unsafe's constants of the same names: a BASE_OFFSET is where element 0 of that
   * array type starts, and an INDEX_SCALE is the number of bytes per element.
   */
  public static final int ARRAY_BOOLEAN_BASE_OFFSET;
  public static final int ARRAY_BOOLEAN_INDEX_SCALE;
  public static final int ARRAY_BYTE_BASE_OFFSET;
  public static final int ARRAY_BYTE_INDEX_SCALE;
  public static final int ARRAY_SHORT_BASE_OFFSET;
  public static final int ARRAY_SHORT_INDEX_SCALE;
  public static final int ARRAY_CHAR_BASE_OFFSET;
  public static final int ARRAY_CHAR_INDEX_SCALE;
  public static final int ARRAY_INT_BASE_OFFSET;
  public static final int ARRAY_INT_INDEX_SCALE;
  public static final int ARRAY_LONG_BASE_OFFSET;
  public static final int ARRAY_LONG_INDEX_SCALE;
  public static final int ARRAY_FLOAT_BASE_OFFSET;
  public static final int ARRAY_FLOAT_INDEX_SCALE;
  public static final int ARRAY_DOUBLE_BASE_OFFSET;
  public static final int ARRAY_DOUBLE_INDEX_SCALE;
  public static final int ARRAY_OBJECT_BASE_OFFSET;
  public static final int ARRAY_OBJECT_INDEX_SCALE;

  static {
    try {
      final Class<?> uclass = Unsafe.class;
      theUnsafe = (Unsafe) staticObject(uclass, "theUnsafe");

      ARRAY_BOOLEAN_BASE_OFFSET = staticInt(uclass, "ARRAY_BOOLEAN_BASE_OFFSET");
      ARRAY_BOOLEAN_INDEX_SCALE = staticInt(uclass, "ARRAY_BOOLEAN_INDEX_SCALE");
      ARRAY_BYTE_BASE_OFFSET = staticInt(uclass, "ARRAY_BYTE_BASE_OFFSET");
      ARRAY_BYTE_INDEX_SCALE = staticInt(uclass, "ARRAY_BYTE_INDEX_SCALE");
      ARRAY_SHORT_BASE_OFFSET = staticInt(uclass, "ARRAY_SHORT_BASE_OFFSET");
      ARRAY_SHORT_INDEX_SCALE = staticInt(uclass, "ARRAY_SHORT_INDEX_SCALE");
      ARRAY_CHAR_BASE_OFFSET = staticInt(uclass, "ARRAY_CHAR_BASE_OFFSET");
      ARRAY_CHAR_INDEX_SCALE = staticInt(uclass, "ARRAY_CHAR_INDEX_SCALE");
      ARRAY_INT_BASE_OFFSET = staticInt(uclass, "ARRAY_INT_BASE_OFFSET");
      ARRAY_INT_INDEX_SCALE = staticInt(uclass, "ARRAY_INT_INDEX_SCALE");
      ARRAY_LONG_BASE_OFFSET = staticInt(uclass, "ARRAY_LONG_BASE_OFFSET");
      ARRAY_LONG_INDEX_SCALE = staticInt(uclass, "ARRAY_LONG_INDEX_SCALE");
      ARRAY_FLOAT_BASE_OFFSET = staticInt(uclass, "ARRAY_FLOAT_BASE_OFFSET");
      ARRAY_FLOAT_INDEX_SCALE = staticInt(uclass, "ARRAY_FLOAT_INDEX_SCALE");
      ARRAY_DOUBLE_BASE_OFFSET = staticInt(uclass, "ARRAY_DOUBLE_BASE_OFFSET");
      ARRAY_DOUBLE_INDEX_SCALE = staticInt(uclass, "ARRAY_DOUBLE_INDEX_SCALE");
      ARRAY_OBJECT_BASE_OFFSET = staticInt(uclass, "ARRAY_OBJECT_BASE_OFFSET");
      ARRAY_OBJECT_INDEX_SCALE = staticInt(uclass, "ARRAY_OBJECT_INDEX_SCALE");
    }
    catch (IllegalAccessException | NoSuchFieldException | SecurityException e) {
      // Any reflection failure becomes ExceptionInInitializerError, so the class fails to
      // initialize and any later use of it fails with NoClassDefFoundError.
      throw new ExceptionInInitializerError(
          "Cannot access Unsafe: " + e.getMessage());
    }
  }

  // //// UTILITIES FOR GETTING THE Unsafe INSTANCE

  protected static Object staticObject(Class klass, String field)
      throws IllegalAccessException, NoSuchFieldException
  {
    // getDeclaredField also finds private fields, but only ones declared by klass itself, not
    // inherited ones.
    Field f = klass.getDeclaredField(field);
    // Needed because the fields read here are not public; a SecurityException raised here reaches
    // the catch in the static initializer.
    f.setAccessible(true);
    // The null receiver works only for static fields, and a primitive field comes back boxed.
    return f.get(null);
  }

  protected static int staticInt(Class klass, String field)
      throws IllegalAccessException, NoSuchFieldException
  {
    // The int constants come back from staticObject as Integer, so this cast unboxes them.
    return (Integer) staticObject(klass, field);
  }

  /**
   * The array argument is never read; it only selects the overload, so a null array gives the same
   * offset.
   */
  public static long base(byte[] array) {
    return ARRAY_BYTE_BASE_OFFSET;
  }

  public static long base(short[] array) {
    return ARRAY_SHORT_BASE_OFFSET;
  }

  public static long base(char[] array) {
    return ARRAY_CHAR_BASE_OFFSET;
  }

  public static long base(int[] array) {
    return ARRAY_INT_BASE_OFFSET;
  }

  public static long base(long[] array) {
    return ARRAY_LONG_BASE_OFFSET;
  }

  public static long base(float[] array) {
    return ARRAY_FLOAT_BASE_OFFSET;
  }

  public static long base(double[] array) {
    return ARRAY_DOUBLE_BASE_OFFSET;
  }

  /**
   * Turns a byte index into an Unsafe offset; for example, with a base of 16 and a scale of 1,
   * index 5 gives 21. The index is not range-checked here.
   */
  public static long off(byte[] array, int index) {
    return base(array) + ARRAY_BYTE_INDEX_SCALE * index;
  }

  public static byte getByte(byte[] bytes, int index) {
    // index must lie inside bytes, because Unsafe does no bounds check.
    return theUnsafe.getByte(bytes, off(bytes, index));
  }

  public static void putByte(byte[] bytes, int index, byte value) {
    theUnsafe.putByte(bytes, off(bytes, index), value);
  }

  /**
   * Reads the two bytes at index and index+1 in the platform's native byte order, so both bytes
   * must be inside the array.
   */
  public static short getShort(byte[] bytes, int index) {
    return theUnsafe.getShort(bytes, off(bytes, index));
  }

  public static void putShort(byte[] bytes, int index, short value) {
    theUnsafe.putShort(bytes, off(bytes, index), value);
  }

  public static char getChar(byte[] bytes, int index) {
    return theUnsafe.getChar(bytes, off(bytes, index));
  }

  public static void putChar(byte[] bytes, int index, char value) {
    theUnsafe.putChar(bytes, off(bytes, index), value);
  }

  /**
   * Reads four bytes, index through index+3, as one int; all four must lie inside the array.
   */
  public static int getInt(byte[] bytes, int index) {
    return theUnsafe.getInt(bytes, off(bytes, index));
  }

  public static void putInt(byte[] bytes, int index, int value) {
    theUnsafe.putInt(bytes, off(bytes, index), value);
  }

  /**
   * Reads eight bytes, index through index+7, as one long; all eight must lie inside the array.
   */
  public static long getLong(byte[] bytes, int index) {
    return theUnsafe.getLong(bytes, off(bytes, index));
  }

  /**
   * Writes the eight bytes of value over index through index+7.
   */
  public static void putLong(byte[] bytes, int index, long value) {
    theUnsafe.putLong(bytes, off(bytes, index), value);
  }
}
