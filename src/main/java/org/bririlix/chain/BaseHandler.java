/*
 * Base for one link in a chain: process handles a value, and calling doNextHandler continues the
 * chain, which stops quietly after the last link.
 */
package org.bririlix.chain;

public abstract class BaseHandler<T>
{
  private BaseHandler<T> nextProcess;
  
  public abstract void process(T t);
  
  public void doNextHandler(T t)
  {
    if(nextProcess!=null)
      nextProcess.process(t);
  }
  
  public BaseHandler<T> getNextProcess()
  {
    return nextProcess;
  }
  
  protected void setNextProcess(BaseHandler<T> nextProcess)
  {
    this.nextProcess = nextProcess;
  }
  
}
