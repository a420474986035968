/*
 * Bean Validation constraint for dotted-quad IPv4 strings, checked by IPv4Validator. Null passes,
 * so a required value also needs a not-null constraint.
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
 * A value must be a dotted-quad IPv4 address, each octet 0 to 255. Null passes.
 */
@Documented
@Constraint(validatedBy = IPv4Validator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface IPv4 {

  String message() default "must be a valid IPv4 address";

  // groups and payload are the members that Bean Validation requires on every constraint
  // annotation.
  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
