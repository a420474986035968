@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.format.formatter;

import javax.annotation.ParametersAreNonnullByDefault;
