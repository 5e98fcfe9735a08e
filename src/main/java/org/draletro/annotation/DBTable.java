/*
 * Runtime annotation for a class that carries a table name, which can be read by reflection
 * because it is kept at runtime.
 */
package org.draletro.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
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
public @interface DBTable {
	/**
	 * Has no default, so every use of the annotation must supply it.
	 */
	String name();
}
