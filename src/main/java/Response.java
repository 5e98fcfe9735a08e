/*
 * Reply object that the socket client reads back; its two SerializationAble fields, a text desc
 * and a one-byte status, carry the answer.
 */
import org.bririlix.tcp.ReadWriteAble;
import org.bririlix.tcp.SerializationAble;

public class Response implements ReadWriteAble
{
  private static final long serialVersionUID = 1L;
  @SerializationAble
  private String desc;
  @SerializationAble
  private byte status;
  
  
  public String getDesc()
  {
    return desc;
  }
  public void setDesc(String desc)
  {
    this.desc = desc;
  }
  public byte getStatus()
  {
    return status;
  }
  public void setStatus(byte status)
  {
    this.status = status;
  }
  
}
