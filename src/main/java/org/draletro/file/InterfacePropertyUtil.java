/*
 * Looks up settings in the classpath file interface.properties, which is loaded once into a shared
 * PropertiesUtil when the class initialises.
 */
package org.draletro.file;

/**
 * 读取classpath中interface.properties的配置，配置项不存在时返回默认值
 */
public final class InterfacePropertyUtil {

	private static final PropertiesUtil util = PropertiesUtil
			.createUtil(InterfacePropertyUtil.class.getResourceAsStream("/interface.properties"));

	public static String getStringProperty(String key, String defaultValue) {
		return util.getValue(key, defaultValue);
	}

	public static int getIntProperty(String key, int defaultValue) {
		String value = util.getValue(key);
		// Whitespace is trimmed, but a value that is present and not numeric throws
		// NumberFormatException instead of falling back to the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
