/*
 * A message with two fields marked for binary transfer: num is sent as 4 bytes, and say as a
 * length-prefixed string in ReadWriteAble's charset.
 */
import org.bririlix.tcp.ReadWriteAble;
import org.bririlix.tcp.SerializationAble;

public class Request implements ReadWriteAble
{
  private static final long serialVersionUID = 1L;
  @SerializationAble
  private int num;
  @SerializationAble
  private String say;
  
  
  public int getNum()
  {
    return num;
  }
  public void setNum(int num)
  {
    this.num = num;
  }
  public String getSay()
  {
    return say;
  }
  public void setSay(String say)
  {
    this.say = say;
  }
  
}
