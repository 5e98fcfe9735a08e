/*
 * Tests AnnotationUtil's binary form for ReadWriteAble classes. serialization returns a four-byte
 * length prefix followed by the body, and parseByteToReadWriteAble rebuilds an instance from the
 * body alone. The fixtures cover primitive, string, array, nested and Date fields, both set and
 * null. They also cover a type mismatch between the sending and receiving field, and a class with
 * no marked fields.
 */
package org.bririlix.tcp;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AnnotationUtilTest
{
  public static class Inner implements ReadWriteAble
  {
    private static final long serialVersionUID = 1L;
    @SerializationAble
    String text;
    @SerializationAble
    byte[] bytes;
  }

  public static class All implements ReadWriteAble
  {
    private static final long serialVersionUID = 1L;
    @SerializationAble byte b;
    @SerializationAble short s;
    @SerializationAble char c;
    @SerializationAble int i;
    @SerializationAble float f;
    @SerializationAble long l;
    @SerializationAble double d;
    @SerializationAble String text;
    @SerializationAble byte[] bytes;
    @SerializationAble Inner inner;
    @SerializationAble Inner noInner;
    @SerializationAble Date date;
    @SerializationAble Date noDate;
    @SerializationAble String last;
    /**
     * Unmarked, so the round trip must leave it at 0 even though 9 was set.
     */
    int notSent;
  }

  public static class Probe implements Serializable
  {
    private static final long serialVersionUID = 1L;
    /**
     * Static so the test can see whether any instance was built; only readObject sets it.
     */
    static boolean built;
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
      in.defaultReadObject();
      built=true;
    }
  }

  public static class Sent implements ReadWriteAble
  {
    private static final long serialVersionUID = 1L;
    /**
     * Declared as Object here, while Received declares Date in the same place, so the bytes carry
     * a type the receiver does not accept.
     */
    @SerializationAble Object value;
  }

  public static class Received implements ReadWriteAble
  {
    private static final long serialVersionUID = 1L;
    @SerializationAble Date value;
  }

  public static class Plain implements ReadWriteAble
  {
    private static final long serialVersionUID = 1L;
    int i;
  }

  static All roundTrip(All all)
  {
    byte[] data=AnnotationUtil.serialization(all);
    // The prefix, read big-endian by ByteBuffer, must equal the total length minus its own four
    // bytes.
    assertEquals(data.length-4, ByteBuffer.wrap(data).getInt());
    return (All)AnnotationUtil.parseByteToReadWriteAble(All.class, Arrays.copyOfRange(data, 4, data.length));
  }

  @Test
  public void everyFieldKindRoundTrips()
  {
    All all=new All();
    // Negative values, a short above 255, a non-ASCII char and a long beyond 32 bits catch
    // truncation and sign errors.
    all.b=-3; all.s=300; all.c='字'; all.i=-70000; all.f=1.5f; all.l=1L<<40; all.d=-2.25;
    all.text="héllo"; all.bytes=new byte[] {1, 2, 3};
    all.inner=new Inner();
    // An empty array inside the nested object must come back empty, not null, while its unset text
    // stays null.
    all.inner.bytes=new byte[0];
    all.date=new Date(1234567L);
    all.last="end";
    all.notSent=9;
    All back=roundTrip(all);
    assertEquals(-3, back.b);
    assertEquals(300, back.s);
    assertEquals('字', back.c);
    assertEquals(-70000, back.i);
    assertEquals(1.5f, back.f, 0);
    assertEquals(1L<<40, back.l);
    assertEquals(-2.25, back.d, 0);
    assertEquals("héllo", back.text);
    assertArrayEquals(new byte[] {1, 2, 3}, back.bytes);
    assertNull(back.inner.text);
    assertArrayEquals(new byte[0], back.inner.bytes);
    assertNull(back.noInner);
    assertEquals(new Date(1234567L), back.date);
    assertNull(back.noDate);
    assertEquals("end", back.last);
    assertEquals(0, back.notSent);
  }

  @Test
  public void nestedObjectLargerThanTheBufferGrowsIt()
  {
    All all=new All();
    all.i=7;
    all.inner=new Inner();
    // A long nested text with marked fields both before and after it, so a wrong length for the
    // nested part would corrupt i or last.
    char[] big=new char[1100];
    Arrays.fill(big, 'x');
    all.inner.text=new String(big);
    all.last="after";
    All back=roundTrip(all);
    assertEquals(7, back.i);
    assertEquals(new String(big), back.inner.text);
    assertEquals("after", back.last);
  }

  @Test
  public void objectOfAnotherTypeThanTheFieldIsNotBuilt()
  {
    Sent sent=new Sent();
    sent.value=new Probe();
    byte[] data=AnnotationUtil.serialization(sent);
    try
    {
      // Parsing must fail with TcpException without running Probe.readObject, which would have set
      // built.
      AnnotationUtil.parseByteToReadWriteAble(Received.class, Arrays.copyOfRange(data, 4, data.length));
      fail();
    }
    catch(TcpException e)
    {
      assertFalse(Probe.built);
    }
  }

  @Test
  public void nullObjectAndUnannotatedClassAreRefused()
  {
    try
    {
      AnnotationUtil.serialization(null);
      fail();
    }
    catch(TcpException e)
    {
      assertEquals("Can't send null object.", e.getMessage());
    }
    try
    {
      AnnotationUtil.serialization(new Plain());
      fail();
    }
    catch(TcpException e)
    {
    }
    try
    {
      // Plain is refused for parsing as well as for sending.
      AnnotationUtil.parseByteToReadWriteAble(Plain.class, new byte[4]);
      fail();
    }
    catch(TcpException e)
    {
    }
  }
}
