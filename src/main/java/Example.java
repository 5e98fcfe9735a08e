import org.bririlix.tcp.socket.AbsSocketClient;
import org.bririlix.tcp.socket.AbsSocketServer;

/**
 * Example: java Example port num text
 * Starts a server with MyProcess on port, sends it a Request and prints the Response.
 */
public class Example
{
  public static void main(String[] args)
  {
    int port=Integer.parseInt(args[0]);
    AbsSocketServer server=new AbsSocketServer(port){};
    server.startAndProcess(MyProcess.class);
    AbsSocketClient client=null;
    try
    {
      client=new AbsSocketClient("localhost", port){};
      client.connect();
      Request request=new Request();
      request.setNum(Integer.parseInt(args[1]));
      request.setSay(args[2]);
      client.sendData(request);
      Response response=(Response)client.readData(Response.class);
      System.out.println(response.getDesc()+" "+response.getStatus());
    }
    finally
    {
      if(client!=null)
        client.close();
      server.close();
    }
  }
}
