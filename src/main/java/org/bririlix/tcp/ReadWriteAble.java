/*
 * Marker for types AnnotationUtil can encode, with the charset name used for their strings.
 */
package org.bririlix.tcp;

import java.io.Serializable;

public interface ReadWriteAble extends Serializable
{
  public static String StringEnCoding="UTF-8";
}
