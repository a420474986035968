/**
 * Every parameter in this package is non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.general;

import javax.annotation.ParametersAreNonnullByDefault;
