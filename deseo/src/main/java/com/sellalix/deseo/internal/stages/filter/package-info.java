/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.filter;

import javax.annotation.ParametersAreNonnullByDefault;
