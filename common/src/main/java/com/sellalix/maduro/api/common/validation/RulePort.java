/*
 * Bean Validation constraint on an Integer port, checked by RulePortValidator. Ports 1 and 65535
 * pass, 0 and 65536 fail, and null passes, so an unset port is not rejected here.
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
 * A port must be between 1 and 65535. Null passes.
 */
@Documented
@Constraint(validatedBy = RulePortValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RulePort {

  // The default message for an out-of-range port.
  String message() default "must be a port between 1 and 65535";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

}
