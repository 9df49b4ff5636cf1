/*
 * Concatenates raw PCM recordings, in list order, into one WAV file. The file sizes are summed
 * first because the WAVHeader written at the start needs the total data length. Then each file's
 * bytes are streamed after the header.
 */
package com.jalvetec.business.creative.recorder;

import com.jalvetec.business.creative.wav.WAVHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 将录音得到的多段 PCM（44.1KHz、双声道、16 位）按顺序合并成一个 WAV 文件
 */
public class PcmToWav {

    private static final int CHANNELS = 2;
    private static final int BITS_PER_SAMPLE = 16;

    public static boolean mergePCMFilesToWAVFile(List<String> filePaths, String destinationPath) {
        long total = 0;
        for (String path : filePaths) {
            total += new File(path).length();
        }
        // Bytes per second, for example 44100 Hz × 2 channels × 2 bytes = 176400.
        int byteRate = RecordTool.AUDIO_SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        // The RIFF size is the data length plus the 36 header bytes that follow the RIFF size
        // field.
        WAVHeader header = new WAVHeader("RIFF".toCharArray(), (int) (total + 36), "WAVE".toCharArray(),
                "fmt ".toCharArray(), 16, (short) 1, (short) CHANNELS, RecordTool.AUDIO_SAMPLE_RATE, byteRate,
                (short) (CHANNELS * BITS_PER_SAMPLE / 8), (short) BITS_PER_SAMPLE, "data".toCharArray(), (int) total);
        try (OutputStream out = new FileOutputStream(destinationPath)) {
            out.write(header.buildHeader());
            byte[] buffer = new byte[8192];
            for (String path : filePaths) {
                try (InputStream in = new FileInputStream(path)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // Any I/O failure is rethrown unchecked, so the method either returns true or throws.
            throw new IllegalStateException(e.getMessage());
        }
    }
}
