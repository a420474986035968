/*
 * A Generator that produces strings; repeat is narrowed to return a StringGenerator.
 */
package galtavo.math.random;

public interface StringGenerator extends Generator {

  @Override
  public StringGenerator repeat();

  public String generate();

}
