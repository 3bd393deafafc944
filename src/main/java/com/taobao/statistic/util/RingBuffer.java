/*
 * Fixed-size byte ring buffer with synchronized read and write. writePos and readPos are
 * ever-growing byte counts that are mapped into the array by modulo, so their difference is the
 * number of unread bytes. endPos marks the end of input: once it is non-negative, writes are
 * refused, and reads return -1 after the remaining bytes are drained.
 */
package com.taobao.statistic.util;

public class RingBuffer {
    private byte[] buffer;

    private long writePos = 0;

    private long readPos = 0;

    private long endPos = -1;

    /**
     * 构造RingBuffer
     * 
     * @param bufferCapacity 缓存区容量大小
     */
    public RingBuffer(int bufferCapacity) {
        buffer = new byte[bufferCapacity];
    }

    /**
     * 写入RingBuffer
     * 
     * @param src 源数组
     * @param offset 源数组偏移量
     * @param length 写入长度
     * @return 实际写入的长度
     */
    public synchronized int write(byte[] src, int offset, int length) {
        int written = 0;

        if (endPos < 0 && length != 0) {
            int writeLen = 0;
            // Writes at most the free space and returns that count. E.g. capacity 8 with 6 unread
            // bytes accepts only 2 of a 5-byte write. Nothing is written once endPos is set or
            // when length is 0.
            written = Math.min(length, getFreeSpace());
            int toWrite = written;
            while (toWrite > 0) {
                // A write that passes the end of the array is split into two copies, the second
                // starting at index 0.
                final int roomToEnd = buffer.length - getWriteIndex();
                writeLen = Math.min(toWrite, roomToEnd);

                System.arraycopy(src, offset, buffer, getWriteIndex(), writeLen);
                writePos += writeLen;
                toWrite -= writeLen;
                offset += writeLen;
            }
        }
        return written;
    }

    /**
     * 读取RingBuffer
     * 
     * @param dst 目标数组
     * @param offset 目标数组偏移量
     * @param length 读取的长度
     * @return 实际读取的长度
     */
    public synchronized int read(byte[] dst, int offset, int length) {
        int readCount = 0;

        // -1 signals end of data only when endPos is set and everything written has been read;
        // otherwise an empty buffer returns 0.
        if (endPos >= 0 && readPos >= writePos) {
            readCount = -1;
            return readCount;
        }
        readCount = Math.min(length, getAvailable());
        int toRead = readCount;

        // As in write, a read that wraps past the array end is copied in two pieces.
        while (toRead > 0) {
            final int roomToEnd = buffer.length - getReadIndex();
            final int readLen = Math.min(toRead, roomToEnd);

            System.arraycopy(buffer, getReadIndex(), dst, offset, readLen);
            readPos += readLen;
            toRead -= readLen;
            offset += readLen;
        }
        return readCount;
    }

    /**
     * 清空RingBuffer
     */
    public synchronized void flush() {
        // Discards unread bytes by moving the read position up to the write position; the array
        // contents are left as they are.
        readPos = writePos;
    }

    /**
     * 获取可读字节数
     */
    public int getAvailable() {
        // The positions only grow, and write never exceeds the free space, so this difference
        // stays between 0 and the capacity.
        return (int) (writePos - readPos);
    }

    /**
     * 获取剩余空间
     */
    public int getFreeSpace() {
        // 如果已设置结束位置,说明不再写入,因此剩余空间为0
        if (endPos >= 0) {
            return 0;
        }

        // 总容量减去未读的字节数
        return buffer.length - getAvailable();
    }

    /**
     * 获取总容量
     */
    public int getCapacity() {
        return buffer.length;
    }

    /* 
     * 当前读取指针. 
     */
    private int getReadIndex() {
        // Modulo maps the growing position to an array index, e.g. position 10 in an 8-byte buffer
        // is index 2.
        return (int) (readPos % buffer.length);
    }

    /* 
     * 当前写入指针. 
     */
    private int getWriteIndex() {
        return (int) (writePos % buffer.length);
    }
}
