/**
 * Treats method parameters across this decorator package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.pipeline.decorator;

import javax.annotation.ParametersAreNonnullByDefault;
