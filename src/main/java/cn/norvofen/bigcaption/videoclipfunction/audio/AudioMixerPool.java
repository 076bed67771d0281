package cn.norvofen.bigcaption.videoclipfunction.audio;

/**
 * 混合多路 16 位小端 PCM 数据
 */
public class AudioMixerPool {
    private static final AudioMixerPool instance = new AudioMixerPool();

    public static AudioMixerPool getInstance() {
        return instance;
    }

    /**
     * Adds the samples of every buffer into the first one, clipping to the 16-bit range, and
     * returns it. All buffers must be as long as the first.
     */
    public byte[] mix(byte[][] buffers) {
        byte[] out = buffers[0];
        for (int i = 0; i + 1 < out.length; i += 2) {
            int sum = 0;
            for (byte[] buffer : buffers) {
                sum += ByteUtils.bytesToShort(buffer[i + 1], buffer[i]);
            }
            if (sum > Short.MAX_VALUE) {
                sum = Short.MAX_VALUE;
            } else if (sum < Short.MIN_VALUE) {
                sum = Short.MIN_VALUE;
            }
            byte[] sample = ByteUtils.shortToBytes((short) sum);
            out[i + 1] = sample[0];
            out[i] = sample[1];
        }
        return out;
    }
}
