package com.melraro.va;

/**
 * One received media frame handed from the receiving loop to a consumer: data[offset, offset +
 * length) is the payload, and the whole array, header included, goes back to the buffer pool
 * once the frame is consumed.
 */
public class FrameData {
    public byte[] data;
    public int offset;
    public int length;
    public byte frameType;
    public byte keyFlag;
    public long sequence;
    /** Milliseconds. */
    public long timestamp;
    public int width;
    public int height;
    /** 0 AVC, 1 HEVC. */
    public int codecType;

    public FrameData() {
    }

    public FrameData(byte frameType, byte[] data, int offset, int length, byte keyFlag, long timestamp) {
        this.frameType = frameType;
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.keyFlag = keyFlag;
        this.timestamp = timestamp;
    }

    public boolean isKey() {
        return keyFlag == 1;
    }
}
