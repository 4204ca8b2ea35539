/*
 * Reads big-endian bit fields from a byte array, keeping a byte index and a 0–7 bit offset between
 * calls.
 */
package com.melraro.va;

public final class BitReader {
    private int bitPos;
    private int bytePos;
    public byte[] data;

    public BitReader(byte[] data) {
        this(data, data.length);
    }

    public BitReader(byte[] data, int length) {
        this.data = data;
    }

    private void align() {
    }

    // Reads the given number of bits, most significant first, starting at the current bit position.
    public int readBits(int bitCount) {
        int high = 0;
        if (bitCount == 0) {
            return 0;
        }
        // Whole bytes come first. With bitPos 3, each one joins the low 5 bits of the current byte
        // with the top 3 of the next, and bitPos stays unchanged.
        int byteCount = bitCount / 8;
        int result = 0;
        for (int i = 0; i < byteCount; i++) {
            int shift = this.bitPos;
            int value = (shift != 0 ? ((this.data[this.bytePos] & 255) << shift) | ((this.data[this.bytePos + 1] & 255) >>> (8 - shift)) : this.data[this.bytePos]) & 255;
            bitCount -= 8;
            result |= value << bitCount;
            this.bytePos++;
        }
        // Leftover bits come next. Example: at bitPos 0, readBits(3) takes the top 3 bits of the
        // current byte and leaves bitPos at 3. At bitPos 6, reading 4 bits gives endBit 10, so 2
        // bits come from each byte and the reader moves on with bitPos 2.
        if (bitCount > 0) {
            int endBit = this.bitPos + bitCount;
            byte mask = (byte) (255 >> (8 - bitCount));
            int pos = this.bytePos;
            if (endBit > 8) {
                result |= mask & ((high |= (this.data[pos] & 255) << (endBit - 8)) | ((this.data[pos + 1] & 255) >> (16 - endBit)));
                this.bytePos = pos + 1;
            } else {
                // Shifting up 24 then down 32 - endBit sign-extends, and the mask keeps only the
                // low bitCount bits.
                result |= mask & (((this.data[pos] & 255) << 24) >> (32 - endBit));
                if (endBit == 8) {
                    this.bytePos = pos + 1;
                }
            }
            this.bitPos = endBit % 8;
        }
        align();
        return result;
    }
}
