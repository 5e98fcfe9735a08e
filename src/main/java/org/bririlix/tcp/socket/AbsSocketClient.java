/*
 * Client side of a length-prefixed TCP exchange over one socket: connect opens a connection to the
 * host and port checked in the constructor, sendData writes a serialized object, and readData
 * reads a 4-byte big-endian length and then that many body bytes, which AnnotationUtil turns into
 * an object of the requested class. connect must run before any read or send, since the socket
 * field stays null until then. Only connect, close and isConnect are synchronized on the instance.
 */
package org.bririlix.tcp.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.bririlix.tcp.AnnotationUtil;
import org.bririlix.tcp.ReadWriteAble;
import org.bririlix.tcp.TcpException;
import org.bririlix.tcp.TcpInterface;

public abstract class AbsSocketClient implements TcpInterface
{

    private final String host;

    private final int port;

    private Socket socket;

    public AbsSocketClient(String host, int port)
    {
        this.host = host;
        this.port = port;

        // The checks run after the fields are set, so a null or empty host, or a port of zero or
        // less, fails construction with TcpException.
        if (this.host == null || this.host.length() == 0)
            throw new TcpException("host is empty.");
        else if (this.port <= 0)
            throw new TcpException("port is error.");
    }

    /**
     * 连接到远程服务器
     */
    public synchronized void connect()
    {
        // Returns at once when a socket object already exists, so a repeated call opens no second
        // connection.
        if (socket != null) return;
        try
        {
            socket = new Socket(host, port);
        } catch (Exception e)
        {
            throw new TcpException(e);
        }
    }

    public synchronized void close()
    {
        // Skips the close when no socket was opened or it is already closed; an IOException from
        // close is printed, not thrown.
        if (socket != null && isConnect())
        {
            try
            {
                socket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否连接
     *
     * @return true 连接 false 未连接
     */
    public synchronized boolean isConnect()
    {
        if (socket == null) return false;
        return !socket.isClosed();
    }

    public ReadWriteAble readData(Class<? extends ReadWriteAble> c)
    {
        try
        {
            return readData(c, 0);
        } catch (TimeoutException e)
        {
            throw new TcpException("read data timeout.");
        }
    }

    public ReadWriteAble readData(Class<? extends ReadWriteAble> c, int second) throws TimeoutException
    {
        try
        {
            // second is the read timeout in seconds; 0 waits without limit.
            socket.setSoTimeout(second * 1000);
            DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
            // readInt takes four bytes big-endian, so the header 00 00 01 00 announces a 256-byte
            // body; a stream that ends sooner gives EOFException, wrapped as TcpException.
            int count = dataInputStream.readInt();
            byte[] b = readBody(dataInputStream, count);
            return AnnotationUtil.parseByteToReadWriteAble(c, b);
        } catch (SocketTimeoutException e)
        {
            throw new TimeoutException("read data timeout.");
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    private static byte[] readBody(DataInputStream in, int count) throws IOException
    {
        if (count < 0) throw new IOException("invalid data length: " + count);
        // Capacity starts at no more than 8192 whatever count says and grows only as bytes arrive;
        // for a count of 20000 the loop asks for at most 8192 each time, for example 8192, 8192
        // and then 3616.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(count, 8192));
        byte[] buf = new byte[8192];
        int remaining = count;
        while (remaining > 0)
        {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            // A stream that ends before count bytes arrive is an error, not a short body.
            if (n < 0) throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }


    public void sendDate(byte b)
    {
        try
        {
            socket.getOutputStream().write(b);
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    public void sendData(ReadWriteAble readWriteAble)
    {
        byte[] b = AnnotationUtil.serialization(readWriteAble);
        try
        {
            socket.getOutputStream().write(b);
            socket.getOutputStream().flush();
        } catch (Exception e)
        {
            throw new TcpException(e);
        }
    }
}
