/*
 * Accepts a string when Pattern.compile succeeds with default flags.
 */
package com.sellalix.maduro.api.common.validation;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class IsRegexValidator implements ConstraintValidator<IsRegex, String> {

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    if (value == null) {
      return true;
    }
    try {
      Pattern.compile(value);
      return true;
    } catch (PatternSyntaxException e) {
      return false;
    }
  }
}
