/*
 * Copies bean properties to and from a MongoDB DBObject by reflection. For each public getter or
 * setter, getAnnotationName turns the rest of the method name into a field name and returns that
 * field's DBField name, or an empty string when it has none. putBean stores non-null getter
 * results under that key. setBean passes stored values to setters through setField, which casts by
 * the setter's parameter type. Any exception is printed and stops the copy partway.
 */
package org.draletro.db;

import com.mongodb.DBObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.draletro.annotation.DBField;

/**
 * 提供mysql bean与mongo bson的之间转化
 */
public final class DBHelp {
	
	public static void setBean(Object object, DBObject dbObject) {
		try {
			Class<?> cl = object.getClass();
			String key = null;
			Class<?> paramType = null;
			// getMethods includes inherited public methods.
			for (Method method : cl.getMethods()) {
				if (method.getName().startsWith("set")) {
					// For example, setUserName gives UserName, which getAnnotationName looks up as
					// field userName.
					key = getAnnotationName(cl, method.getName()
							.substring(3));
					if (!"".equals(key)) {
						// Only the first parameter type decides the conversion.
						paramType = method.getParameterTypes()[0];
						setField(paramType, key, object, method, dbObject);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putBean(Object object, DBObject dbObject) {
		try {
			Class<?> cl = object.getClass();
			String key = null;
			for (Method method : cl.getMethods()) {
				if (method.getName().startsWith("get")
						&& !"getClass".equals(method.getName())) {
					key = getAnnotationName(cl, method.getName()
							.substring(3));
					if (!"".equals(key)) {
						// The getter is called twice, once to test for null and once to store; a
						// null result leaves the key absent.
						if (method.invoke(object) != null) {
							dbObject.put(key, method.invoke(object));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	private static void setField(Class paramType, String key,
			Object object, Method method, DBObject dbObject)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, SQLException {

		// A missing or null key leaves the property as it is; any other value must already have
		// the setter's type (a Date is turned into a Timestamp for a Timestamp setter), or the
		// cast throws and setBean stops copying the remaining fields.
		if (dbObject.get(key) == null) {
			return;
		}

		// A parameter type not listed here, such as boolean or Short, matches no branch, and the
		// setter is not called.
		if (String.class == paramType) {
			// String
			method.invoke(object, (String) dbObject.get(key));
		} else if (Integer.class == paramType || int.class == paramType) {
			// Integer
			method.invoke(object, (Integer) dbObject.get(key));
		} else if (Double.class == paramType || double.class == paramType) {
			// Double
			method.invoke(object, (Double) dbObject.get(key));
		} else if (Float.class == paramType || float.class == paramType) {
			// FLOAT
			method.invoke(object, (Float) dbObject.get(key));
		} else if (Long.class == paramType || long.class == paramType) {
			// Long
			method.invoke(object, (Long) dbObject.get(key));
		} else if (Date.class == paramType || Timestamp.class == paramType) {
			// DATE; Mongo gives back a Date, which a Timestamp setter can't take as it is
			Date date = (Date) dbObject.get(key);
			method.invoke(object, Timestamp.class != paramType || date instanceof Timestamp ? date
					: new Timestamp(date.getTime()));
		} else if (BigDecimal.class == paramType) {
			// BigDecimal
			method.invoke(object, (BigDecimal) dbObject.get(key));
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected static String getAnnotationName(Class cl, String name)
			throws SecurityException, NoSuchFieldException {
		// Lowercases only the first character: UserName becomes userName, and URL becomes uRL.
		String fieldName = new StringBuilder(name.substring(0, 1).toLowerCase())
				.append(name.substring(1)).toString();
		Field field = null;
		Class cs = cl.getSuperclass();
		if (cs == null) {
			// Only reached for a class with no superclass; here a missing field throws
			// NoSuchFieldException rather than returning an empty string.
			field = cl.getDeclaredField(fieldName);
		} else {
			// Merges the fields of the class and its direct superclass; a superclass field
			// overwrites a same-named field of the class, and fields higher up are not found.
			Map<String, Field> map = new HashMap<String, Field>();
			for (Field f : cl.getDeclaredFields()) {
				map.put(f.getName(), f);
			}
			for (Field f : cs.getDeclaredFields()) {
				map.put(f.getName(), f);
			}
			field = map.get(fieldName);
		}
		if (field != null) {
			DBField annotation = field.getAnnotation(DBField.class);
			if (annotation != null) {
				return annotation.name();
			}
		}
		return "";
	}

}
