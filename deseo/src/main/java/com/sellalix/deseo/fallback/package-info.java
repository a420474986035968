/**
 * Every parameter in this package is non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.fallback;

import javax.annotation.ParametersAreNonnullByDefault;
