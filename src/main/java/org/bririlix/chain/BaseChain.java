/*
 * Keeps handlers in the order they were registered and runs them as a chain: each run links every
 * handler to the next one and passes the value to the first.
 */
package org.bririlix.chain;

import java.util.ArrayList;
import java.util.List;

public class BaseChain<T>
{
  private List<BaseHandler<T>> allHandler=new ArrayList<BaseHandler<T>>();
  
  private T t;
  
  public BaseChain(T t)
  {
    this.t=t;
  }
  public BaseChain()
  {
  }
  
  public void regist(BaseHandler<T> baseHandler)
  {
    allHandler.add(baseHandler);
  }
  
  public void doHandle()
  {
    // With the no-argument constructor, the stored value passed here is null.
    this.doHandle(this.t);
  }
  
  
  public void doHandle(T t)
  {
    // An empty chain does nothing; each handler chooses whether to continue by calling
    // doNextHandler.
    if(allHandler.size()==0)
      return;
    for(int i=1;i<allHandler.size();i++)
    {
      allHandler.get(i-1).setNextProcess(allHandler.get(i));
    }
    allHandler.get(0).process(t);
  }
}
