/*
 * Holds one shared TimeZone for UTC, looked up by the ID "GMT".
 */
package galtavo.util;

import java.util.TimeZone;

public class TimeZones {

  public static final TimeZone UTC = TimeZone.getTimeZone("GMT");

}
