@ParametersAreNonnullByDefault
package com.sellalix.deseo.syslog;

import javax.annotation.ParametersAreNonnullByDefault;

//Empty, but required for the annotations to take effect.
