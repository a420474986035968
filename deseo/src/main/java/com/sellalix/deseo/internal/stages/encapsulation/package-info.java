@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.encapsulation;

import javax.annotation.ParametersAreNonnullByDefault;
