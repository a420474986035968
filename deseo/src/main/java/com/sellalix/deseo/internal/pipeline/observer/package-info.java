/**
 * Marks every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.pipeline.observer;

import javax.annotation.ParametersAreNonnullByDefault;
