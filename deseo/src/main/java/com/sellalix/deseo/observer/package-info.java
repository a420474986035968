/**
 * Marks every method parameter in the observer package as non-null unless explicitly annotated
 * otherwise.
 */
@ParametersAreNonnullByDefault
package com.sellalix.deseo.observer;

import javax.annotation.ParametersAreNonnullByDefault;
