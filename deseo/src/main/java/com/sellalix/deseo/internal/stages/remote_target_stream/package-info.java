/**
 * Parameters of types in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.remote_target_stream;

import javax.annotation.ParametersAreNonnullByDefault;
