/*
 * Exercises the TCP socket classes over real local sockets. An AbsSocketServer is started with a
 * handler class, and clients send Request objects and read Response objects.
 * MultiplexingSocketClient keeps a bounded set of pooled connections. Each test picks a free port
 * and starts the server before connecting. The checks cover replies from MyProcess and Repeater,
 * timed reads on a peer that never writes, constructor argument checks with their exact messages,
 * and pool reuse, timeouts and closing. They also check that a failed connect does not use up a
 * pool permit.
 */
import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeoutException;

import org.bririlix.tcp.TcpException;
import org.bririlix.tcp.socket.AbsSocketClient;
import org.bririlix.tcp.socket.AbsSocketProcess;
import org.bririlix.tcp.socket.AbsSocketServer;
import org.bririlix.tcp.socket.MultiplexingSocketClient;
import org.junit.Test;

public class TcpTest
{
  /** Answers every Request with a Response carrying its prefix and the Request's text. */
  public static class Repeater extends AbsSocketProcess
  {
    /**
     * Typed as Object so any constructor argument works; string concatenation turns it into the
     * reply's leading text.
     */
    private final Object prefix;
    public Repeater()
    {
      this("");
    }
    /**
     * Chosen by the extra argument in startAndProcess(Repeater.class, "re:"), so the text "a"
     * comes back as "re:a".
     */
    public Repeater(Object prefix)
    {
      this.prefix=prefix;
    }
    @Override
    public void process()
    {
      // One Response per Request for as long as the connection lasts, so a pooled client can send
      // several requests on one socket. The loop ends only when readData or sendData throws.
      while(true)
      {
        Request request=(Request)readData(Request.class);
        Response response=new Response();
        response.setDesc(prefix+request.getSay());
        sendData(response);
      }
    }
  }

  static int freePort() throws Exception
  {
    try(ServerSocket s=new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  static AbsSocketClient connect(int port)
  {
    AbsSocketClient client=new AbsSocketClient("localhost", port){};
    client.connect();
    return client;
  }

  static Request request(String say)
  {
    Request request=new Request();
    request.setNum(42);
    request.setSay(say);
    return request;
  }

  @Test
  public void myProcessAnswersAndCloseStopsAccepting() throws Exception
  {
    int port=freePort();
    AbsSocketServer server=new AbsSocketServer(port){};
    server.startAndProcess(MyProcess.class);
    AbsSocketClient client=connect(port);
    client.sendData(request("hi"));
    Response response=(Response)client.readData(Response.class);
    assertEquals("hello client", response.getDesc());
    assertEquals(1, response.getStatus());
    client.close();
    server.close();
    // After server.close() a plain connect must be refused. A ConnectException is the passing
    // case, and any successful connect fails the test.
    try
    {
      new Socket("localhost", port).close();
      fail("server still accepts");
    }
    catch(ConnectException e)
    {
    }
  }

  @Test
  public void handlerBuiltThroughConstructor() throws Exception
  {
    int port=freePort();
    AbsSocketServer server=new AbsSocketServer(port){};
    server.startAndProcess(Repeater.class, "re:");
    AbsSocketClient client=connect(port);
    client.sendData(request("a"));
    // The second argument bounds the wait; the silent-peer test shows that 1 means about a second.
    assertEquals("re:a", ((Response)client.readData(Response.class, 5)).getDesc());
    client.close();
    server.close();
  }

  @Test(timeout=10000)
  public void timedReadOnSilentPeerTimesOut() throws Exception
  {
    // A bare ServerSocket lets the connection complete but never writes, so the client's read can
    // only end by timing out.
    try(ServerSocket silent=new ServerSocket(0))
    {
      AbsSocketClient client=connect(silent.getLocalPort());
      long start=System.currentTimeMillis();
      try
      {
        client.readData(Response.class, 1);
        fail("no timeout");
      }
      catch(TimeoutException e)
      {
        // At least 900 ms for a one-second limit, which leaves slack for timer granularity.
        assertTrue(System.currentTimeMillis()-start>=900);
      }
      client.close();
    }
  }

  @Test
  public void clientRejectsEmptyHostAndPortZero()
  {
    try
    {
      new AbsSocketClient("", 80){};
      fail();
    }
    catch(TcpException e)
    {
      assertEquals("host is empty.", e.getMessage());
    }
    try
    {
      new AbsSocketClient("localhost", 0){};
      fail();
    }
    catch(TcpException e)
    {
      assertEquals("port is error.", e.getMessage());
    }
  }

  @Test(timeout=20000)
  public void pooledClientReusesConnectionsAndTimesOut() throws Exception
  {
    int port=freePort();
    AbsSocketServer server=new AbsSocketServer(port){};
    server.startAndProcess(Repeater.class);
    // Size 1 means a second getClient has to wait while one client is out.
    MultiplexingSocketClient pool=MultiplexingSocketClient.create("localhost", port, 1);
    pool.init();
    MultiplexingSocketClient.SocketClient c=pool.getClient();
    c.send(request("one"));
    assertEquals("one", ((Response)c.read(Response.class, 5)).getDesc());
    pool.putClient(c);
    // The client that was put back must be the very same one, which shows the socket is reused
    // rather than reopened.
    MultiplexingSocketClient.SocketClient again=pool.getClient(1);
    assertSame(c, again);
    again.send(request("two"));
    assertEquals("two", ((Response)again.read(Response.class)).getDesc());
    try
    {
      pool.getClient(1);
      fail("no client should be free");
    }
    catch(TimeoutException e)
    {
    }
    try
    {
      again.read(Response.class, 1);
      fail("nothing was sent, so the read must time out");
    }
    catch(TimeoutException e)
    {
    }
    // the timed-out read must not take the answer meant for the next one
    pool.putClient(again);
    MultiplexingSocketClient.SocketClient next=pool.getClient(1);
    next.send(request("three"));
    assertEquals("three", ((Response)next.read(Response.class, 5)).getDesc());
    // After close(), a client put back becomes unusable, and getClient refuses with TcpException
    // instead of waiting.
    pool.close();
    pool.putClient(next);
    assertFalse(next.isCanUsed());
    try
    {
      pool.getClient();
      fail("pool is closed");
    }
    catch(TcpException e)
    {
    }
    server.close();
    try
    {
      MultiplexingSocketClient.create("localhost", port, 0);
      fail();
    }
    catch(TcpException e)
    {
    }
  }

  @Test(timeout=10000)
  public void failedConnectGivesThePermitBack() throws Exception
  {
    MultiplexingSocketClient pool=MultiplexingSocketClient.create("localhost", freePort(), 1);
    // Two tries with a one-client pool. If the first failure kept its permit, the second would hit
    // an uncaught TimeoutException instead of TcpException.
    for(int i=0; i<2; i++)
    {
      try
      {
        pool.getClient(1);
        fail("nothing listens on the port");
      }
      catch(TcpException e)
      {
      }
    }
    pool.close();
  }
}
