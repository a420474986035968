/**
 * Treats every parameter in this package as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.local_target;

import javax.annotation.ParametersAreNonnullByDefault;
