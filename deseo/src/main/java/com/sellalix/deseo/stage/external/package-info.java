/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.stage.external;

import javax.annotation.ParametersAreNonnullByDefault;
