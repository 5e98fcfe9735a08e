/*
 * Converts ReadWriteAble objects to and from a compact binary form by reflection over their
 * @SerializationAble fields. find scans a class, maps each annotated field to a type code and
 * caches the list. serialization walks that list and writes each value into a growing big-endian
 * ByteBuffer, behind a 4-byte body-length header. parseByteToReadWriteAble walks the same list and
 * reads the values back from a body that no longer carries that header. Unmatched field types go
 * through Java object serialization, and nested ReadWriteAble fields recurse in both directions.
 */
package org.bririlix.tcp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AnnotationUtil
{
  /**
   * Per-class cache of annotated-field lists, shared by all threads. If two threads race on one
   * class, each builds a list and the later put wins.
   */
  private static Map<Class<?>,List<AnnotationTmp>> AnnotationMapping=new ConcurrentHashMap<Class<?>,List<AnnotationTmp>>();
  /**
   * Type codes kept in AnnotationTmp and switched on in both directions; they are never written to
   * the byte stream, so they only need to be distinct.
   */
  public static final int BYTE            =   0;
  public static final int SHORT           =   1;
  public static final int CHART           =   2;
  public static final int INT             =   3;
  public static final int FLOAT           =   4;
  public static final int LONG            =   5;
  public static final int DOUBLE          =   6;
  public static final int STRING          =   7;
  public static final int BYTE_ARRAY          =   8;
  public static final int OBJECT          =   9;
  public static final int SERIALIZATIONOBJECT          =   100;
  
  
  /**
   * One annotated field: its type code, name and reflective handle, built by find and reused for
   * every read and write.
   */
  public static class AnnotationTmp
  {
    public final int fileType;
    public final String fileName;
    public final Field field;
    public AnnotationTmp(int fileType,String fileName,Field field)
    {
      this.fileName=fileName;
      this.fileType=fileType;
      this.field=field;
    }
  }
  
  /**
   * Returns only the annotated fields declared directly on c, not superclass fields, in the order
   * getDeclaredFields gives. Only a non-empty list is cached, so a class with no annotated fields
   * is rescanned on every call and gets a fresh empty list.
   */
  public static List<AnnotationTmp> find(Class<?> c)
  {
    List<AnnotationTmp> result=AnnotationMapping.get(c);
    if(result!=null)
      return result;
    
    result=new ArrayList<AnnotationTmp>();
    Field[] fs=c.getDeclaredFields();
    for(Field f:fs)
    {
      if(f.getAnnotation(SerializationAble.class)==null)
        continue;
      int fileType=-1;
      Class<?> t=f.getType();
      // A primitive and its wrapper share one code; any unmatched type, including boolean and
      // arrays other than byte[], falls through to OBJECT.
      if(t==Byte.class||t==byte.class)
      {
        fileType=BYTE;
      }
      else if(t==Short.class||t==short.class)
      {
        fileType=SHORT;
      }
      else if(t==Character.class||t==char.class)
      {
        fileType=CHART;
      }
      else if(t==Integer.class||t==int.class)
      {
        fileType=INT;
      }
      else if(t==Float.class||t==float.class)
      {
        fileType=FLOAT;
      }
      else if(t==Long.class||t==long.class)
      {
        fileType=LONG;
      }
      else if(t==Double.class||t==double.class)
      {
        fileType=DOUBLE;
      }
      else if(t==String.class)
      {
        fileType=STRING;
      }
      else if(t==byte[].class)
      {
        fileType=BYTE_ARRAY;
      }
      else if(ReadWriteAble.class.isAssignableFrom(t))
      {
        fileType=SERIALIZATIONOBJECT;
      }
      else
      {
        fileType=OBJECT;
      }
      
      AnnotationTmp annotationTmp=new AnnotationTmp(fileType, f.getName(), f);
      result.add(annotationTmp);
    }
    if(result.size()>0)
    {
      AnnotationMapping.put(c, result);
    }
    return result;
  }
  
  /**
   * Encodes as [4-byte body length][fields in find order]. Example: a Request with num 7 and say
   * "hi" takes 4 header bytes, 4 for the int, 4 for the string length and 2 UTF-8 bytes, 14 in
   * all, and the header holds 10.
   */
  public static byte[] serialization(ReadWriteAble readWriteAble)
  {
    if(readWriteAble==null)
    {
      throw new TcpException("Can't send null object.");
    }
    Class<?> c=readWriteAble.getClass();
    List<AnnotationTmp>  list=find(c);
    if(list==null||list.size()==0)
    {
      throw new TcpException("Can't find Serialization Annotation  change to byte[].");
    }
    // Starts at 1024 bytes and doubles through expandBuffer whenever a value would not fit.
    ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
    // the first 4 bytes are reserved for the payload length
    byteBuffer.position(4);
    try
    {
      for(AnnotationTmp annotationTmp:list)
      {
        Field field      = annotationTmp.field;
        int fileType     = annotationTmp.fileType;
        // Needed so private annotated fields can be read.
        field.setAccessible(true);
        switch (fileType) 
        {
          case BYTE:
          {
            if(byteBuffer.remaining()<1)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            byteBuffer.put(field.getByte(readWriteAble));
            break;
          }
          case SHORT:
          {
            if(byteBuffer.remaining()<2)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            byteBuffer.putShort(field.getShort(readWriteAble));
            break;
          }
          case CHART:
          {
            if(byteBuffer.remaining()<2)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            byteBuffer.putChar(field.getChar(readWriteAble));
            break;
          }
          case INT:
          {
            if(byteBuffer.remaining()<4)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            byteBuffer.putInt(field.getInt(readWriteAble));
            break;
          }
          case FLOAT:
          {
            if(byteBuffer.remaining()<4)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            byteBuffer.putFloat(field.getFloat(readWriteAble));
            break;
          }
          case LONG:
          {
            if(byteBuffer.remaining()<8)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            byteBuffer.putLong(field.getLong(readWriteAble));
            break;
          }
          case DOUBLE:
          {
            if(byteBuffer.remaining()<8)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            byteBuffer.putDouble(field.getDouble(readWriteAble));
            break;
          }
          // Written as a 4-byte byte count followed by the encoded bytes. Null writes a count of
          // 0, the same as an empty string, and for both the reader leaves the field at its
          // constructed value.
          case STRING:
          {
            Object object=field.get(readWriteAble);
            
            if(byteBuffer.remaining()<4)
            {
                byteBuffer=expandBuffer(byteBuffer);
            }
            if(object==null)
            {
              byteBuffer.putInt(0);
            }
            else
            {
              byte[] b=(object.toString()).getBytes(ReadWriteAble.StringEnCoding);
              byteBuffer.putInt(b.length);
              // A loop, not a single doubling, because a long value may need several. For example,
              // 3000 bytes into a 1024 buffer grows it to 2048 and then 4096.
              while(byteBuffer.remaining()<b.length)
              {
                byteBuffer=expandBuffer(byteBuffer);
              }
              byteBuffer.put(b);
            }
            break;
          }
          // Unlike STRING, null is sent as -1, so the reader can tell it apart from an empty
          // array, which is sent as 0.
          case BYTE_ARRAY:
          {
            if(byteBuffer.remaining()<4)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            Object object=field.get(readWriteAble);
            if(object==null)
            {
              byteBuffer.putInt(-1);
            }
            else
            {
              byte[] b=(byte[])object;
              byteBuffer.putInt(b.length);
              while(byteBuffer.remaining()<b.length)
              {
                byteBuffer=expandBuffer(byteBuffer);
              }
              byteBuffer.put(b);
            }
            break;
          }
          // Uses Java serialization; a null field gives null bytes and a count of 0, which the
          // reader skips.
          case OBJECT:
          {
            Object object=field.get(readWriteAble);
            byte[] b=changeObjectToBytes(object);
            
            if(byteBuffer.remaining()<4)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            if(b==null||b.length==0)
            {
              byteBuffer.putInt(0);
              break;
            }
            byteBuffer.putInt(b.length);
            while(byteBuffer.remaining()<b.length)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            byteBuffer.put(b);
            break;
          }
          // The nested bytes already start with their own length header from the recursive call,
          // so no extra count is written; the reader treats that header as the count and parses
          // only the body. A null field writes 0.
          case SERIALIZATIONOBJECT:
          {
            Object object=field.get(readWriteAble);
            if(object==null)
            {
              if(byteBuffer.remaining()<4)
              {
                byteBuffer=expandBuffer(byteBuffer);
              }
              byteBuffer.putInt(0);
              break;
            }
            byte[] b=serialization((ReadWriteAble)object);
            while(byteBuffer.remaining()<b.length)
            {
              byteBuffer=expandBuffer(byteBuffer);
            }
            byteBuffer.put(b);
            break; 
          }
          default:
            throw new TcpException("Can't support FileType for :"+fileType);
        }
      }
      // After flip, limit is the number of bytes written, header included.
      byteBuffer.flip();
      int count=byteBuffer.limit();
      if(count==4)
      {
        throw new TcpException("No data found to send!");
      }
      if(byteBuffer.remaining()<4)
      {
        byteBuffer=expandBuffer(byteBuffer);
      }
      // Absolute put into the reserved header, leaving the position unchanged; the stored length
      // does not count the header itself.
      byteBuffer.putInt(0, count-4);
      byte[] data = new byte[count];
      // Copies only the used bytes out of the larger backing array.
      System.arraycopy(byteBuffer.array(), 0, data, 0, count);
      return data;
    }
    catch (Exception e)
    {
      // Every failure leaves as a TcpException wrapping its cause, including a TcpException thrown
      // earlier inside this try.
      throw new TcpException(e);
    }
  }
  
  /**
   * Standard Java serialization of the value. A null value returns null so the caller can write a
   * zero count, and the stream is closed even if writeObject fails.
   */
  static byte[] changeObjectToBytes(Object object) throws Exception
  {
    if(object==null)
      return null;
    ObjectOutputStream objectOutputStream=null;
    try
    {
      ByteArrayOutputStream arrayOutputStream=new ByteArrayOutputStream();
      objectOutputStream=new ObjectOutputStream(arrayOutputStream);
      objectOutputStream.writeObject(object);
      return arrayOutputStream.toByteArray();
    }
    finally
    {
      if(objectOutputStream!=null)
        objectOutputStream.close();
    }
  }
  
  /**
   * Reverses changeObjectToBytes; empty input gives null, and type is the declared field type used
   * by the filter below.
   */
  static Object changeBytesToObject(byte[] datas,Class<?> type) throws Exception
  {
    if(datas==null||datas.length==0)
      return null;
    ObjectInputStream inputStream=null;
    try
    {
      ByteArrayInputStream arrayInputStream=new ByteArrayInputStream(datas);
      inputStream=new ObjectInputStream(arrayInputStream);
      // The top object's class (depth 1, with its superclasses) must fit the field's type; it is
      // checked before the object is built. Array sizes checked inside its readObject pass.
      // boolean is the only primitive type stored as an object.
      final Class<?> expected=type==boolean.class?Boolean.class:type;
      inputStream.setObjectInputFilter(info->info.depth()!=1||info.serialClass()==null||info.arrayLength()>=0
          ||expected.isAssignableFrom(info.serialClass())||info.serialClass().isAssignableFrom(expected)
          ?ObjectInputFilter.Status.UNDECIDED:ObjectInputFilter.Status.REJECTED);
      return inputStream.readObject();
    }
    finally
    {
      if(inputStream!=null)
        inputStream.close();
    }
  }
  
  
  /**
   * Allocates twice the old limit and copies the bytes written so far. flip sets the old limit to
   * its position, so the new buffer continues writing at the same position. During field writes
   * the old limit equals its capacity, so 1024 becomes 2048.
   */
  private static ByteBuffer expandBuffer(ByteBuffer oldBuffer)
  {
    ByteBuffer buffer = ByteBuffer.allocate(oldBuffer.limit() * 2);
    oldBuffer.flip();
    buffer.put(oldBuffer);
    return buffer;
  }
  
  public static void main(String[] args)
  {
  }
  
  /**
   * Creates c through its no-argument constructor, then reads fields in find order from bs. bs
   * must be the body without the 4-byte header that serialization prepends. Reader and writer both
   * walk the list from find, so both sides need the same class layout.
   */
  public static ReadWriteAble parseByteToReadWriteAble(Class<? extends ReadWriteAble> c,byte[] bs)
  {
    List<AnnotationTmp>  list=find(c);
    if(list==null||list.size()==0)
    {
      throw new TcpException("Can't find Serialization Annotation to change byte[] to ReadWriteAble.");
    }
    try
    {
      // Needs an accessible no-argument constructor; fields skipped below because of zero counts
      // keep the values it leaves.
      Object object=c.newInstance();
      // Big-endian by default, matching the writer.
      ByteBuffer byteBuffer=ByteBuffer.wrap(bs);
      byteBuffer.limit(bs.length);
      byteBuffer.position(0);
      
      for(AnnotationTmp annotationTmp:list)
      {
        Field field   = annotationTmp.field;
        int fileType  = annotationTmp.fileType;
        field.setAccessible(true);
        switch (fileType) 
        {
          case BYTE:
          {
            field.setByte(object, byteBuffer.get());
            break;
          }
          case SHORT:
          {
            field.setShort(object, byteBuffer.getShort());
            break;
          }
          case CHART:
          {
            field.setChar(object, byteBuffer.getChar());
            break;
          }
          case INT:
          {
            field.setInt(object, byteBuffer.getInt());
            break;
          }
          case FLOAT:
          {
            field.setFloat(object,byteBuffer.getFloat());
            break;
          }
          case LONG:
          {
            field.setLong(object, byteBuffer.getLong());
            break;
          }
          case DOUBLE:
          {
            field.setDouble(object, byteBuffer.getDouble());
            break;
          }
          case STRING:
          {
            int count=byteBuffer.getInt();
            // A count of 0 or less leaves the field as constructed.
            if(count>0)
            {
              byte[] b=new byte[count];
              byteBuffer.get(b);
              String s=new String(b, ReadWriteAble.StringEnCoding);
              field.set(object, s);
            }
            break;
          }
          case BYTE_ARRAY:
          {
            int count=byteBuffer.getInt();
            // The writer's -1 restores null, and 0 restores an empty array.
            if(count<=-1)
            {
              field.set(object, null);
            }
            else if(count==0)
            {
              byte[] b=new byte[0];
              field.set(object, b);
            }
            else
            {
              byte[] b=new byte[count];
              byteBuffer.get(b);
              field.set(object, b);
            }
            break;
          }
          case OBJECT:
          {
            int count=byteBuffer.getInt();
            if(count>0)
            {
              byte[] b=new byte[count];
              byteBuffer.get(b);
              // The declared field type feeds the class filter in changeBytesToObject.
              Object o=changeBytesToObject(b, field.getType());
              field.set(object, o);
            }
            break;
          }
          case SERIALIZATIONOBJECT:
          {
            int count=byteBuffer.getInt();
            // The count is the nested object's own length header; the body it covers is parsed
            // recursively.
            if(count>0)
            {
              byte[] b=new byte[count];
              byteBuffer.get(b);
              ReadWriteAble r=parseByteToReadWriteAble((Class)field.getType(), b);
              field.set(object, r);
            }
            break;
          }
          
          default:
            throw new TcpException("Can't support FileType for :"+fileType);
        }
      }
      return (ReadWriteAble)object;
    }
    catch (Exception e)
    {
      // Too few bytes for a field shows up here as a buffer underflow, which is printed and then
      // wrapped.
      e.printStackTrace();
      throw new TcpException(e);
    }
  }
  
}
