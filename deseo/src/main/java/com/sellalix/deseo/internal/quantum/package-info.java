/**
 * Parameters in this package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.quantum;

import javax.annotation.ParametersAreNonnullByDefault;
