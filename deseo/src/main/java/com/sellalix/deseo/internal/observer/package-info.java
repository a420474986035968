/**
 * Treats method parameters here as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.internal.observer;

import javax.annotation.ParametersAreNonnullByDefault;
