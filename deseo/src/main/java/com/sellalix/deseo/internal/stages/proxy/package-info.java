/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.proxy;

import javax.annotation.ParametersAreNonnullByDefault;
