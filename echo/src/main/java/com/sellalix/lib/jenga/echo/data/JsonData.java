package com.sellalix.lib.jenga.echo.data;

import java.util.LinkedHashMap;

/**
 * This class lets you communicate generic JSON data as an ordered map.
 */
public class JsonData extends LinkedHashMap<String, Object> {
}
