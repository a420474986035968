/*
 * Accepts null or a value within the inclusive bounds below. The Integer is unboxed only after the
 * null check.
 */
package com.sellalix.maduro.api.common.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class RulePortValidator implements ConstraintValidator<RulePort, Integer> {

  private static final int MIN_PORT = 1;
  private static final int MAX_PORT = 65535;

  @Override
  public boolean isValid(Integer value, ConstraintValidatorContext context) {
    return value == null || (value >= MIN_PORT && value <= MAX_PORT);
  }
}
