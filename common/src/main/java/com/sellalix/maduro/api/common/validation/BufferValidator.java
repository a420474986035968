/*
 * Bean Validation check that divides a number by the annotation's unit and tests the result
 * against inclusive min and max bounds.
 */
package com.sellalix.maduro.api.common.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class BufferValidator implements ConstraintValidator<Buffer, Number> {

  private long min;
  private long max;

  private long unit;

  @Override
  public void initialize(Buffer constraintAnnotation) {
    this.min = constraintAnnotation.min();
    this.max = constraintAnnotation.max();
    this.unit = constraintAnnotation.unit();
    // Rejecting a unit at or below zero keeps the division in isValid defined and sign-preserving.
    if (unit <= 0) {
      throw new IllegalArgumentException("Unit cannot be zero or negative");
    }
  }

  @Override
  public boolean isValid(Number value, ConstraintValidatorContext context) {
    if (value == null) {
      return true;
    }
    // Double division keeps fractions: with unit 1024, 1536 gives 1.5, which fails a max of 1.
    double valueInUnit = value.doubleValue() / unit;
    return valueInUnit >= min && valueInUnit <= max;
  }
}
