/*
 * Runtime field annotation whose name is the document key DBHelp uses for that field's bean
 * property when copying to and from a DBObject.
 */
package org.draletro.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
/**
 * 参数类型
 * @see java.lang.annotation.ElementType
 *
 */
@Retention(RetentionPolicy.RUNTIME)
/**
 * 生命周期
 * @see java.lang.annotation.RetentionPolicy
 *
 */
public @interface DBField {
	/**
	 * Has no default, and a field without this annotation makes DBHelp skip its getter and setter.
	 */
	String name();
}
