/*
 * Base for server-side connection handlers: a subclass implements process, and every helper here
 * reaches the connection through the ProcessWork passed to setProcessWork, which the ProcessWork
 * constructor calls before the pool runs process. The helpers give raw byte reads and writes on
 * the socket streams. They also use the same object framing as the client: a 4-byte length, then a
 * body that AnnotationUtil parses. IOExceptions from the streams come out as TcpException, except
 * that close only prints them.
 */
package org.bririlix.tcp.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.bririlix.tcp.AnnotationUtil;
import org.bririlix.tcp.ReadWriteAble;
import org.bririlix.tcp.TcpException;

public abstract class AbsSocketProcess
{
    /**
     * Null until setProcessWork runs, and every helper dereferences it, so the helpers work only
     * once the handler is wired to a ProcessWork.
     */
    private AbsSocketServer.ProcessWork processWork;

    public AbsSocketProcess()
    {
    }

    /**
     * Runs on a server pool thread, once per accepted connection. The socket is not closed when
     * this returns, so closing it through close is left to this method.
     */
    public abstract void process();

    protected InputStream getInputStream()
    {
        try
        {
            return processWork.getSocket().getInputStream();
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    protected OutputStream getOutputStream()
    {
        try
        {
            return processWork.getSocket().getOutputStream();
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    protected byte readData()
    {
        try
        {
            // Blocks until a byte or end of stream; the int from read, 0 to 255 or -1, is narrowed
            // to a byte.
            return (byte) processWork.getSocket().getInputStream().read();
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    protected byte[] readData(int readCount)
    {
        try
        {
            byte[] b = new byte[readCount];
            int readAll = 0, read = 0;
            // Loops until exactly readCount bytes are in b, because one read may return fewer: for
            // readCount 10, a first read of 4 is followed by reads of up to 6 at offset 4. End of
            // stream before that gives EOFException, wrapped as TcpException.
            readAll = processWork.getSocket().getInputStream().read(b, 0, readCount);
            if (readAll < 0) throw new EOFException();
            while (readAll < readCount)
            {
                read = processWork.getSocket().getInputStream().read(b, readAll, readCount - readAll);
                if (read < 0) throw new EOFException();
                readAll += read;
            }
            return b;
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    protected int readData(byte[] b)
    {
        try
        {
            // A single read: it may fill only part of b, and it returns the count, or -1 at end of
            // stream.
            return processWork.getSocket().getInputStream().read(b);
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    protected int readData(byte[] b, int start, int len)
    {
        try
        {
            return processWork.getSocket().getInputStream().read(b, start, len);
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    protected void sendData(byte b)
    {
        try
        {
            processWork.getSocket().getOutputStream().write(b);
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    protected void sendData(byte[] b)
    {
        try
        {
            // Unlike sendData(ReadWriteAble), the raw writes here do not flush the stream.
            processWork.getSocket().getOutputStream().write(b);
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    protected void sendData(byte[] b, int start, int len)
    {
        try
        {
            processWork.getSocket().getOutputStream().write(b, start, len);
        } catch (IOException e)
        {
            throw new TcpException(e);
        }
    }

    protected String getRemoteHost()
    {
        return processWork.getSocket().getInetAddress().getHostAddress();
    }

    protected final void close()
    {
        try
        {
            // Closes without checking the socket's state. It is final, so subclasses cannot
            // override it.
            processWork.getSocket().close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    protected final ReadWriteAble readData(Class<? extends ReadWriteAble> c)
    {
        try
        {
            // Waits with no time limit, and the timed overload's TimeoutException becomes
            // TcpException.
            return readData(c, 0);
        } catch (TimeoutException e)
        {
            throw new TcpException("read data timeout.");
        }
    }

    protected final ReadWriteAble readData(Class<? extends ReadWriteAble> c, int second) throws TimeoutException
    {
        try
        {
            // second is the read timeout in seconds; 0 waits without limit.
            processWork.getSocket().setSoTimeout(second * 1000);
            DataInputStream dataInputStream = new DataInputStream(processWork.getSocket().getInputStream());
            // The frame header is four bytes big-endian, for example 00 00 00 10 for a 16-byte
            // body.
            int count = dataInputStream.readInt();
            byte[] b = readBody(dataInputStream, count);
            return AnnotationUtil.parseByteToReadWriteAble(c, b);
        } catch (SocketTimeoutException e)
        {
            throw new TimeoutException("read data timeout.");
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new TcpException(e);
        }
    }

    private static byte[] readBody(DataInputStream in, int count) throws IOException
    {
        if (count < 0) throw new IOException("invalid data length: " + count);
        // Capacity is capped at 8192 however large count is and grows only as data arrives; a
        // 20000-byte body comes in chunks of at most 8192.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(count, 8192));
        byte[] buf = new byte[8192];
        int remaining = count;
        while (remaining > 0)
        {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    protected final void sendData(ReadWriteAble readWriteAble)
    {
        byte[] b = AnnotationUtil.serialization(readWriteAble);
        try
        {
            processWork.getSocket().getOutputStream().write(b);
            // Flushes after the write, unlike the raw sendData overloads.
            processWork.getSocket().getOutputStream().flush();
        } catch (Exception e)
        {
            throw new TcpException(e);
        }
    }


    /**
     * Package-private, and called by the ProcessWork constructor to tie this handler to its
     * connection.
     */
    void setProcessWork(AbsSocketServer.ProcessWork processWork)
    {
        this.processWork = processWork;
    }
}
