/*
 * Null-tolerant static forms of the Object methods plus a few helpers: null hashes to 0, equals
 * treats two nulls as equal, and toString and name return null for null.
 */
package galtavo.lang;

public class ObjectTrait
{

  public static int  hashCode (Object    obj){ return null == obj ? 0 : obj.hashCode(); }
  public static int  hashCode (int       n  ){ return n; }
  /**
   * Folds the high 32 bits into the low ones, the same mixing Long.hashCode uses.
   */
  public static int  hashCode (long      n  ){ return (int) (n ^ (n >>> 32)); }
  public static boolean equals(Object o1, Object o2)
    { return null == o1 ? null == o2 : o1.equals(o2); }
  public static String toString (Object obj){ return null == obj ? null : obj.toString(); }
  public static Object clone(Object obj) throws CloneNotSupportedException { return Cloning.clone(obj); }
  public static Object newEmpty(Object obj) throws CloneNotSupportedException { return Cloning.newEmpty(obj); }
  public static int unboxOr(Integer n, int other){ return n != null ? n : other; }

  public static String className(Object obj)
  {
    if (obj == null) return "Null";
    String fullName = obj.getClass().getName();
    int    dot      = fullName.lastIndexOf('.');
    // Keeps only the text after the last dot, e.g. java.lang.String gives String; a name with no
    // dot is returned whole.
    return dot < 0 ? fullName : fullName.substring(dot + 1);
  }

  public static String name(Class klass){ return null == klass ? null : klass.getName(); }

}
