/*
 * Checks that BaseChain runs registered handlers in order, each reaching the next only through
 * doNextHandler, so a handler that does not pass on stops the rest.
 */
package org.bririlix.chain;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BaseChainTest
{
  static BaseHandler<List<String>> handler(final String name, final boolean passOn)
  {
    return new BaseHandler<List<String>>()
    {
      @Override
      public void process(List<String> seen)
      {
        seen.add(name);
        if(passOn)
          doNextHandler(seen);
      }
    };
  }

  @Test
  public void handlersRunInOrderUntilOneStops()
  {
    List<String> seen=new ArrayList<String>();
    BaseChain<List<String>> chain=new BaseChain<List<String>>(seen);
    chain.regist(handler("a", true));
    chain.regist(handler("b", true));
    chain.regist(handler("c", false));
    chain.regist(handler("d", true));
    chain.doHandle();
    assertEquals(List.of("a", "b", "c"), seen);
    // An empty chain given the list at doHandle time runs nothing, and the list keeps its three
    // entries.
    new BaseChain<List<String>>().doHandle(seen);
    assertEquals(3, seen.size());
  }
}
