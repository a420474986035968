/*
 * Reads the stress-test duration in milliseconds, from the stress.millis system property first and
 * otherwise from the STRESS_MILLIS environment variable.
 */
package galtavo.test;

import galtavo.lang.StringTrait;

//------------------------------------------------------------------------------

public class TestTrait {
	
	public static final String stressMillisEnv = "STRESS_MILLIS";
	public static final String stressMillisProp = "stress.millis";
	
	public static long stressMillis(long def) {
		String val = System.getProperty(stressMillisProp);
		if (StringTrait.isEmpty(val))
			val = System.getenv(stressMillisEnv);
		if (!StringTrait.isEmpty(val))
			try {
				return Long.parseLong(val);
			} catch (Throwable e) {
				return def;
			}
		return def;
	}
		
}

//------------------------------------------------------------------------------
