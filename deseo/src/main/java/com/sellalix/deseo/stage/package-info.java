/**
 * Stage package parameters are non-null unless annotated as nullable.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.stage;

import javax.annotation.ParametersAreNonnullByDefault;
