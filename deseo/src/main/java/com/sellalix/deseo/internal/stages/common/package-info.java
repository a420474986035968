/**
 * Method parameters in this package are non-null by default unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.common;

import javax.annotation.ParametersAreNonnullByDefault;
