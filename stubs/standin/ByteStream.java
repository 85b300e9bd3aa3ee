/*
 * Part of the stand-in P2P network of stubs/: one direction of a session channel, a byte stream
 * that a read waits on.
 */
package standin;

public class ByteStream {
    private byte[] data = new byte[64 * 1024];
    private int start = 0, end = 0;
    private boolean closed = false;

    public synchronized void write(byte[] bytes, int offset, int length) {
        if (closed)
            return;
        if (end + length > data.length) {
            byte[] grown = new byte[Math.max(data.length, 2 * (end - start + length))];
            System.arraycopy(data, start, grown, 0, end - start);
            end -= start;
            start = 0;
            data = grown;
        }
        System.arraycopy(bytes, offset, data, end, length);
        end += length;
        notifyAll();
    }

    /**
     * Reads length bytes into bytes, waiting up to timeoutMs (forever when negative) for them all.
     * Returns length, or 0 on a time-out with nothing taken; once the stream is closed, what is
     * left, or -1 when nothing is.
     */
    public synchronized int read(byte[] bytes, int length, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (end - start < length && !closed) {
                long left = deadline - System.currentTimeMillis();
                if (timeoutMs >= 0 && left <= 0)
                    break;
                wait(timeoutMs < 0 ? 0 : left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (closed && end == start)
            return -1;
        int count = Math.min(length, end - start);
        if (count < length && !closed)
            return 0;
        System.arraycopy(data, start, bytes, 0, count);
        start += count;
        return count;
    }

    public synchronized int available() {
        return end - start;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
