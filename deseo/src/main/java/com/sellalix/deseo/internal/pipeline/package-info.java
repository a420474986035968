/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.pipeline;

import javax.annotation.ParametersAreNonnullByDefault;
