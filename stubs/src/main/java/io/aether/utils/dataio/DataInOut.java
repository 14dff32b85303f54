// Stand-in for the outside utility library: a growable byte buffer, written at its end and read from its start.
package io.aether.utils.dataio;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class DataInOut {
    private byte[] data;
    private int size;
    private int readPos;

    public DataInOut() {
        this(new byte[0]);
    }

    /** A buffer holding {@code data}, ready to be read. */
    public DataInOut(byte[] data) {
        this.data = data;
        this.size = data.length;
    }

    private ByteBuffer append(int n) {
        if (size + n > data.length) data = Arrays.copyOf(data, Math.max(2 * data.length, size + n));
        ByteBuffer b = ByteBuffer.wrap(data, size, n);
        size += n;
        return b;
    }

    private ByteBuffer take(int n) {
        if (readPos + n > size) throw new IllegalStateException("read past the end of the data");
        ByteBuffer b = ByteBuffer.wrap(data, readPos, n);
        readPos += n;
        return b;
    }

    public void writeByte(int v) {
        append(1).put((byte) v);
    }

    public void writeShort(short v) {
        append(2).putShort(v);
    }

    public void writeInt(int v) {
        append(4).putInt(v);
    }

    public void writeLong(long v) {
        append(8).putLong(v);
    }

    /** Writes the length, then the bytes. */
    public void writeBytes(byte[] v) {
        writeInt(v.length);
        append(v.length).put(v);
    }

    public byte readByte() {
        return take(1).get();
    }

    public short readShort() {
        return take(2).getShort();
    }

    public int readInt() {
        return take(4).getInt();
    }

    public long readLong() {
        return take(8).getLong();
    }

    public byte[] readBytes() {
        byte[] v = new byte[readInt()];
        take(v.length).get(v);
        return v;
    }

    /** All bytes written so far. */
    public byte[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
