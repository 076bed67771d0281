/*
 * Converts between raw PCM files and WAV files by adding or dropping a fixed 44-byte header.
 * pcmToWav measures the input length first and writes a header built by buildWavHeader from that
 * length and the given format. It then copies the PCM bytes in 1 KB chunks. convertPcm is the same
 * call fixed at 16 kHz, mono, 16-bit. wavToPcm does the reverse by discarding the first 44 bytes
 * and copying the rest. Every I/O error is printed and swallowed, so callers such as AudioMixer
 * have to check the output file, for example by its size.
 */
package cn.norvofen.bigcaption.videoclipfunction.audio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wav格式转换工具类
 */
public class WavUtils {

    /**
     * 将原始音频文件直接添加WAV头，以16kHz采样率、单声道、16位位深数据标准
     *
     * @param input  原始音频路径
     * @param output 输出音频路径
     */
    public static void convertPcm(String input, String output) {
        pcmToWav(input, output, 16000, 1, 16);
    }

    /**
     * 将原始PCM音频文件直接添加WAV头
     *
     * @param input      原始音频路径
     * @param output     输出音频路径
     * @param sampleRate 采样率，单位Hz
     * @param channels   通道数
     * @param bps        位深
     */
    public static void pcmToWav(String input, String output, int sampleRate, int channels, int bps) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];

        try {
            fis = new FileInputStream(input);
            fos = new FileOutputStream(output);

            // The header is written first and contains the data length, so the length is taken
            // from the input's channel size before any bytes are copied.
            writeHeader(fos, fis.getChannel().size(), sampleRate, channels, bps);

            int read = 0;
            // read returns -1 at end of file, and the > 0 test ends the loop on it.
            while ((read = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void wavToPcm(String input, String output) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];

        try {
            fis = new FileInputStream(input);
            fos = new FileOutputStream(output);

            // skip the WAV header
            byte[] header = new byte[44];
            // Drops 44 bytes, the header size buildWavHeader writes; every byte after them is
            // copied as audio.
            fis.read(header);

            int read = 0;
            while ((read = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据音频参数构建WAV头部
     */
    public static byte[] buildWavHeader(long rscLen, int sampleRate,
                                        int channel, int bps) throws IOException {
        byte[] header = new byte[44];

        // The RIFF size counts everything after its own 8 bytes, that is, the 36 remaining header
        // bytes plus the data. For example, 176400 bytes of PCM give 176436.
        long totalLen = rscLen + (long) 36;
        // Bytes per second and bytes per frame: 44100 Hz stereo 16-bit gives 176400 and 4.
        // byteRate is computed in int before it is widened to long.
        long byteRate = sampleRate * channel * bps / 8;
        int blockAlign = channel * bps / 8;
        int mBitSample = bps;

        // RIFF
        header[0] = 0x52;
        header[1] = 0x49;
        header[2] = 0x46;
        header[3] = 0x46;
        // totalLen
        header[4] = (byte) (totalLen & 0xff);
        header[5] = (byte) (totalLen >> 8 & 0xff);
        header[6] = (byte) (totalLen >> 16 & 0xff);
        header[7] = (byte) (totalLen >> 24 & 0xff);
        // WAVE
        header[8] = 0x57;
        header[9] = 0x41;
        header[10] = 0x56;
        header[11] = 0x45;
        // fmt
        header[12] = 0x66;
        header[13] = 0x6d;
        header[14] = 0x74;
        header[15] = 0x20;
        // fmt chunk size
        header[16] = 16;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        // pcm pc
        header[20] = 1;
        header[21] = 0;
        // channel
        header[22] = (byte) channel;
        header[23] = 0;
        // sample rate
        header[24] = (byte) (sampleRate & 0xff);
        header[25] = (byte) (sampleRate >> 8 & 0xff);
        header[26] = (byte) (sampleRate >> 16 & 0xff);
        header[27] = (byte) (sampleRate >> 24 & 0xff);
        //  byte rate
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) (byteRate >> 8 & 0xff);
        header[30] = (byte) (byteRate >> 16 & 0xff);
        header[31] = (byte) (byteRate >> 24 & 0xff);
        // block align
        header[32] = (byte)blockAlign;
        header[33] = 0;
        // sample bits
        header[34] = (byte)mBitSample;
        header[35] = 0;
        // data
        header[36] = 0x64;
        header[37] = 0x61;
        header[38] = 0x74;
        header[39] = 0x61;
        // data len
        header[40] = (byte) (rscLen & 0xff);
        header[41] = (byte) (rscLen >> 8 & 0xff);
        header[42] = (byte) (rscLen >> 16 & 0xff);
        header[43] = (byte) (rscLen >> 24 & 0xff);

        return header;
    }

    private static void writeHeader(FileOutputStream fos, long rscLen, int sampleRate,
                                    int channel, int bps) throws IOException {
        // Writes all 44 header bytes to the stream before any audio data.
        fos.write(buildWavHeader(rscLen, sampleRate, channel, bps), 0, 44);
    }
}
