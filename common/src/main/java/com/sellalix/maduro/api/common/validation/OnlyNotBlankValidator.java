package com.sellalix.maduro.api.common.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class OnlyNotBlankValidator implements ConstraintValidator<OnlyNotBlank, String> {

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    // Null passes: the field is optional, but when given it must carry some text.
    return value == null || !value.isBlank();
  }
}
