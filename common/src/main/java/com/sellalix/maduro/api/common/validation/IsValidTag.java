/*
 * Bean Validation constraint for literal tags, checked by IsValidTagValidator. Tags such as my.app
 * and a_b-c pass, while a..b, .a and a. fail because every segment must be non-empty.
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
 * A literal tag of dot-separated segments of letters, digits, '_' and '-'. Null passes.
 */
@Documented
@Constraint(validatedBy = IsValidTagValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface IsValidTag {

  // The default message when a tag fails.
  String message() default "must be a valid tag";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
