/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.buffer;

import javax.annotation.ParametersAreNonnullByDefault;
