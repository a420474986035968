package galtavo.math.random;

/**
 * Holds one seeding generator that all instances may share instead of building their own.
 */
public class Seeder {

  /**
   * A seeding generator that may be shared by all the instances.
   */
  public static final DiscreteGenerator SHARED =
      new NowGenerator(LongCongruentialGenerator.lecuyer(8682522807148012L));

}
