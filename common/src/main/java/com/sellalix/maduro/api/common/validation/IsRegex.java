/*
 * Bean Validation constraint that a string compiles as a java.util.regex pattern, checked by
 * IsRegexValidator. Null passes, and what the pattern matches is not checked.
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
 * A value must compile as a regular expression. Null passes.
 */
@Documented
@Constraint(validatedBy = IsRegexValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface IsRegex {

  // The default message reported when the pattern fails to compile.
  String message() default "must be a valid regular expression";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
