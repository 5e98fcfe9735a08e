/*
 * Unchecked exception that AnnotationUtil throws, or wraps causes in, on failure.
 */
package org.bririlix.tcp;

public class TcpException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public TcpException(String msg)
  {
    super(msg);
  }

  public TcpException(Throwable e)
  {
    super(e);
  }
}
