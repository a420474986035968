package com.sellalix.maduro.api.common.validation;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class IsValidTagValidator implements ConstraintValidator<IsValidTag, String> {

  // One or more segments of letters, digits, '_' or '-', joined by single dots.
  private static final Pattern TAG = Pattern.compile("[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*");

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    return value == null || TAG.matcher(value).matches();
  }
}
