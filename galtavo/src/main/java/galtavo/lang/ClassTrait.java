package galtavo.lang;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class reflection utlities.
 */
public class ClassTrait {

	// FACTORIES SUPPORT
	//----------------------------------------------------------------------------------------------

	public static <A> A loadFactoryFromSystemProperty(Class<A> type, String propname, String def,
	                                                  String... classTemplates)
    {
		// The system property, when set, replaces the default. Both are comma separated lists of
		// names.
		String req = System.getProperty(propname);
		if (req == null) {
			req = def;
		}
    String[] alts = req.split(",");
    for (int i=0; i<alts.length; i++) {
    	alts[i] = alts[i].trim();
    }
		return loadFactory(type, alts, classTemplates);
	}

	/**
	 * @param names should be class names or parts meant to be developed thanks to the
   * class templates.
   * 
	 * @apiNote suppressed exceptions contain ordered alternative attempts, in case it
	 * is needed to debug why it has stopped on one alternative.
	 */
	public static <A> A loadFactory(Class<A> type, String[] names, String... classTemplates) {
		IllegalArgumentException error = null;
		// The first slot stays null so that each name is first tried as is.
		MessageFormat[] formats = new MessageFormat[1 + classTemplates.length];
		for (int i=0; i<classTemplates.length; i++) {
			formats[1 + i] = new MessageFormat(classTemplates[i]);
		}
		// Each name is tried as is, then through each template in order, before the next name. The
		// first success wins.
		for (String name : names) {
			for (MessageFormat format : formats) {
				try {
					return tryFactory(type, name, format);
				} catch (Exception ex) {
					if (error == null) {
						error = new IllegalArgumentException(
							"Cannot load a factory for " + type + ": cannot load any alternative");
					}
					// Every failure is kept in try order as a suppressed exception on the one
					// error thrown.
					error.addSuppressed(ex);
				}
			}
		}
		// `formats` always has at least one entry, so this is reached only when `names` is empty.
		if (error == null) {
			error =  new IllegalArgumentException(
				"Cannot load a factory for " + type + ": not alternative given");
		}
		throw error;
	}

	protected static <A> A tryFactory(Class<A> type, String name, MessageFormat format) throws Exception {
		// The name fills argument {0}. Example: template "a.{0}Impl" with "X" gives "a.XImpl".
		// Single quotes in templates follow `MessageFormat` quoting.
		String fullname = format == null ? name : format.format(new String[]{name});
		Class klass = Class.forName(fullname);
		// Needs an accessible no-arg constructor. A wrong type throws `ClassCastException`, which
		// counts as a failed alternative.
		Object obj = klass.newInstance();
		return type.cast(obj);
	}

	// SCHEMA BUILDING HELPS
	//----------------------------------------------------------------------------------------------

	/**
	 * Gets recursively all fields of a class.
	 */
	public static List<Field> getFields(Class<?> klass) {
		Class<?> c = klass;
		// Lists the class's own fields first, then each superclass upward. Includes private and
		// static fields, but not interface constants.
		List<Field> fields = new ArrayList<>(Arrays.asList(c.getDeclaredFields()));
		while ((c = c.getSuperclass()) != null) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return fields;
	}

}
