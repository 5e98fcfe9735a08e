/*
 * Handles one connection: reads a Request, prints its number and text, replies with a Response
 * carrying a description and a status, then closes.
 */
import org.bririlix.tcp.socket.AbsSocketProcess;

public class MyProcess extends AbsSocketProcess
{
  @Override
  public void process()
  {
    Request request=(Request)this.readData(Request.class);
    System.out.println(request.getNum());
    System.out.println(request.getSay());
    Response response=new Response();
    response.setDesc("hello client");
    response.setStatus((byte)1);
    this.sendData(response);
    this.close();
  }
}
