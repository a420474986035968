package com.sellalix.maduro.api.common.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A buffer size in bytes that, counted in units, lies between min and max inclusive. Null passes.
 */
@Documented
@Constraint(validatedBy = BufferValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Buffer {

  String message() default "Buffer size out of range";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  long min();

  long max();

  long unit() default 1;
}
