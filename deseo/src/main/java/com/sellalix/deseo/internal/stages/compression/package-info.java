/**
 * Method parameters in this package are non-null by default unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.stages.compression;

import javax.annotation.ParametersAreNonnullByDefault;
