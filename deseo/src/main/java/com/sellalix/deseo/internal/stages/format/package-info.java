@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.format;

import javax.annotation.ParametersAreNonnullByDefault;
