/*
 * Bean Validation constraint for optional text. Null passes, but an empty or whitespace-only
 * string fails, unlike NotBlank, which also rejects null.
 */
package com.sellalix.maduro.api.common.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A value, when present, must not be blank. Null passes.
 */
@Documented
@Constraint(validatedBy = OnlyNotBlankValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface OnlyNotBlank {

  // The default message when a given value is blank.
  String message() default "must not be blank";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
