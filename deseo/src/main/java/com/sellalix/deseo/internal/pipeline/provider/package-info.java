/**
 * Makes every method parameter in this package non-null by default, unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.pipeline.provider;

import javax.annotation.ParametersAreNonnullByDefault;
