package galtavo.lang;

/** A mutable int, to update map values in place. */
public class MInt {
  protected int value;

  public MInt(int value) { this.value = value; }

  public int get() { return value; }
  public void set(int value) { this.value = value; }
}
