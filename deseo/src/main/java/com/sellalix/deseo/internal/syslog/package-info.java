@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.syslog;

import javax.annotation.ParametersAreNonnullByDefault;
