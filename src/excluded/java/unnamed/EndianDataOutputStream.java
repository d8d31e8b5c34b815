/*
 * Wraps an output stream in one of two modes chosen by the constructor. In mode 0 it writes ints
 * and shorts in the byte order given at construction, sending bytes through a DataOutputStream
 * built on the same stream. In mode 1 each write goes straight to the wrapped stream and then
 * calls keepAlive. keepAlive adds the byte count to a shared AtomicLong and, once the listener's
 * idle interval has passed, sends a NOOP command over the listener's connection and reads the
 * reply.
 */
package unnamed;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

public final class EndianDataOutputStream extends FilterOutputStream {
    // mode 0: target is a DataOutputStream and auxiliary its ByteOrder;
    // mode 1: target is a KeepAliveListener and auxiliary an AtomicLong byte counter.
    public Object auxiliary;
    public final int mode;
    public final Object target;

    /**
     * The DataOutputStream wraps the same stream as out, so both write paths reach one
     * destination.
     */
    public EndianDataOutputStream(OutputStream outputStream, ByteOrder byteOrder) {
        super(outputStream);
        this.mode = 0;
        this.target = new DataOutputStream(outputStream);
        this.auxiliary = byteOrder;
    }

    /**
     * Writes go to out, while the listener and counter are kept for keepAlive.
     */
    public EndianDataOutputStream(FilterOutputStream outputStream, FilterOutputStream otherStream, KeepAliveListener listener, AtomicLong counter) {
        super(outputStream);
        this.mode = 1;
        this.target = listener;
        this.auxiliary = counter;
    }

    @Override
    public void close() throws IOException {
        Closeable closeable;
        switch (this.mode) {
            default: {
                super.close();
                return;
            }
            case 1: 
        }
        // Closes the wrapped stream directly and rethrows any exception that is not an IOException
        // wrapped in one.
        closeable = this.out;
        int n = IoSupport.FLAG;
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (Exception exception) {
                if (exception instanceof IOException) {
                    throw (IOException)exception;
                }
                throw new IOException(exception);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        switch (this.mode) {
            default: {
                super.flush();
                return;
            }
            case 1: 
        }
        this.out.flush();
    }

    // Counts written bytes and sends a NOOP on the control channel once the idle interval has passed.
    public void keepAlive(int n) {
        KeepAliveListener listener = (KeepAliveListener)this.target;
        ((AtomicLong)this.auxiliary).addAndGet(n);
        long l = System.currentTimeMillis();
        // lastNoopTime is updated even after a timeout or I/O error, so at most one NOOP goes out
        // per interval; e.g. with a 30000 ms interval and the last NOOP at t, writes up to t+30000
        // only add to the counter.
        if (l - listener.lastNoopTime > listener.idleInterval) {
            try {
                listener.connection.sendCommand("NOOP\r\n");
                FtpControlChannel connection = listener.connection;
                // Failures are counted rather than thrown, so the data write that triggered the
                // check still completes normally.
                connection.readReply(false);
                listener.ackCount++;
            }
            catch (SocketTimeoutException socketTimeoutException) {
                listener.timeoutCount++;
            }
            catch (IOException iOException) {
                listener.ioErrorCount++;
            }
            listener.lastNoopTime = l;
        }
    }

    @Override
    public final void write(byte[] byArray) throws IOException {
        switch (this.mode) {
            default: {
                int n = IoSupport.FLAG;
                // A null array counts as zero bytes, and keepAlive runs only after the write
                // returns, so a write that throws is not counted.
                int n2 = byArray == null ? 0 : byArray.length;
                this.out.write(byArray);
                this.keepAlive(n2);
                return;
            }
            case 0: 
        }
        ((DataOutputStream)this.target).write(byArray);
    }

    @Override
    public final void write(byte[] byArray, int n, int n2) throws IOException {
        switch (this.mode) {
            default: {
                // The range goes to out in one call rather than through FilterOutputStream's
                // byte-by-byte default, and then n2 bytes are counted.
                this.out.write(byArray, n, n2);
                this.keepAlive(n2);
                return;
            }
            case 0: 
        }
        ((DataOutputStream)this.target).write(byArray, n, n2);
    }

    @Override
    public void write(int n) throws IOException {
        switch (this.mode) {
            default: {
                // In mode 0 a single byte goes to out with no byte-order handling.
                super.write(n);
                return;
            }
            case 1: 
        }
        this.out.write(n);
        this.keepAlive(1);
    }

    public void writeByte(int n) throws IOException {
        ((DataOutputStream)this.target).write(n);
    }

    public void writeInt(int n) throws IOException {
        DataOutputStream dataOutputStream = (DataOutputStream)this.target;
        ByteOrder object = (ByteOrder)this.auxiliary;
        // Little-endian emits the low byte first and big-endian the high byte first; e.g.
        // 0x12345678 becomes 78 56 34 12 or 12 34 56 78.
        if (object == ByteOrder.LITTLE_ENDIAN) {
            dataOutputStream.write(n & 0xFF);
            dataOutputStream.write(n >>> 8 & 0xFF);
            dataOutputStream.write(n >>> 16 & 0xFF);
            dataOutputStream.write(n >>> 24 & 0xFF);
        } else if (object == ByteOrder.BIG_ENDIAN) {
            dataOutputStream.write(n >>> 24 & 0xFF);
            dataOutputStream.write(n >>> 16 & 0xFF);
            dataOutputStream.write(n >>> 8 & 0xFF);
            dataOutputStream.write(n & 0xFF);
        }
    }

    public void writeShort(short s) throws IOException {
        DataOutputStream dataOutputStream = (DataOutputStream)this.target;
        ByteOrder object = (ByteOrder)this.auxiliary;
        if (object == ByteOrder.LITTLE_ENDIAN) {
            dataOutputStream.write(s & 0xFF);
            dataOutputStream.write(s >>> 8 & 0xFF);
        } else if (object == ByteOrder.BIG_ENDIAN) {
            dataOutputStream.write(s >>> 8 & 0xFF);
            dataOutputStream.write(s & 0xFF);
        }
    }

    public void writeUnsignedInt(long l) throws IOException {
        // Values up to 0xFFFFFFFF fit once narrowed to int, e.g. 4294967295 becomes -1 and is
        // written as four 0xFF bytes; larger values go to signalInvalidValue and nothing is
        // written.
        if (l <= 0xFFFFFFFFL) {
            this.writeInt((int)l);
        } else {
            AnimatedDrawables.signalInvalidValue("val is larger than the maximum value of a 32-bit unsigned integer");
        }
    }

    public void writeUnsignedShort(int n) throws IOException {
        // 65535 narrows to short -1 and is written as two 0xFF bytes; larger values are reported
        // through signalInvalidValue.
        if (n <= 65535) {
            this.writeShort((short)n);
        } else {
            AnimatedDrawables.signalInvalidValue("val is larger than the maximum value of a 16-bit unsigned integer");
        }
    }
}
