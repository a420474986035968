/**
 * Pipeline package parameters default to non-null, so nullable ones need an explicit annotation.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.pipeline;

import javax.annotation.ParametersAreNonnullByDefault;
