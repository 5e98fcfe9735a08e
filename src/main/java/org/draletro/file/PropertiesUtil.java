/*
 * Holds a Properties loaded from a file or stream and answers lookups from it. When built from a
 * file with a positive check interval, a MonitorFileChange on that file reloads it into a fresh
 * Properties on each change and swaps the volatile reference. Readers therefore see either the
 * whole old set or the whole new one. A failed first load is printed and leaves properties null,
 * so getValue returns null or the default.
 */
package org.draletro.file;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取Properties的工具类，当properties被修改时会重新加载
 */
public class PropertiesUtil {

	private volatile Properties properties;

	public static PropertiesUtil createUtil(File file) {
		// An interval of 0 means the file is read once and never watched.
		return createUtil(file, 0);
	}

	public static PropertiesUtil createUtil(InputStream inputStream) {
		return new PropertiesUtil(inputStream);
	}

	/**
	 * 
	 * @param checkFileTime
	 *            检查文件的时间间隔 不需要检查文件时间 输入0即可
	 */
	public static PropertiesUtil createUtil(File file, int checkFileTime) {
		if (!file.exists())
			throw new RuntimeException("The file "
					+ file.getAbsolutePath() + " is not exists.");
		final PropertiesUtil propertiesUtil = new PropertiesUtil(file);
		if (checkFileTime > 0) {
			MonitorFileChange monitorFileChange = new MonitorFileChange(file,
					checkFileTime, new FileChangeNotify() {
						@Override
						public void notify(File... files) {
							// Only one file is watched, so files[0] is that file; if it is no
							// longer a regular file, the previous properties stay.
							if (files == null || !files[0].isFile())
								return;
							Properties ps = new Properties();
							// FileReader decodes with the platform default charset, unlike
							// Properties.load(InputStream), which reads ISO-8859-1.
							try (FileReader reader = new FileReader(files[0])) {
								ps.load(reader);
								// Assigned only after a full successful load, so a failed reload
								// keeps the old values.
								propertiesUtil.properties = ps;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			monitorFileChange.start();
		}
		return propertiesUtil;
	}

	private PropertiesUtil(File file) {
		Properties ps = new Properties();
		try (FileReader reader = new FileReader(file)) {
			ps.load(reader);
			this.properties = ps;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PropertiesUtil(InputStream inputStream) {
		Properties ps = new Properties();
		try {
			// The stream is read but not closed here, so the caller still owns it.
			ps.load(inputStream);
			this.properties = ps;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getValue(String key) {
		if (properties != null)
			return properties.getProperty(key);
		return null;
	}

	public String getValue(String key, String defaultValue) {
		if (properties != null)
			return properties.getProperty(key, defaultValue);
		return defaultValue;
	}

}
