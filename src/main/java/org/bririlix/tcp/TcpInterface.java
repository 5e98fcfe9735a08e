/*
 * Declares a single close method for implementers.
 */
package org.bririlix.tcp;

public interface TcpInterface
{
  public void close();
}
