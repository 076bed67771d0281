package cn.norvofen.bigcaption.videoclipfunction.audio;

/**
 * 16 位 PCM 样本与字节之间的转换
 */
public class ByteUtils {

    /**
     * bytesToShort((byte) 0x12, (byte) 0x34) gives 0x1234.
     */
    public static short bytesToShort(byte high, byte low) {
        return (short) ((high << 8) | (low & 0xff));
    }

    /**
     * {high byte, low byte}; the reverse of bytesToShort.
     */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
