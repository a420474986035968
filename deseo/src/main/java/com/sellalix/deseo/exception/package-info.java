/**
 * Every parameter in this package is non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.exception;

import javax.annotation.ParametersAreNonnullByDefault;
