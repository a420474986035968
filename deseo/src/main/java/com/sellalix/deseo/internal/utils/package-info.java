/**
 * Parameters in this package count as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.utils;

import javax.annotation.ParametersAreNonnullByDefault;
