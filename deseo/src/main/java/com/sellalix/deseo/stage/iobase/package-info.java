/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.stage.iobase;

import javax.annotation.ParametersAreNonnullByDefault;
