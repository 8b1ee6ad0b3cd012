package cn.renrador.stubs.audio;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Device stand-in: the microphone behind Robolectric's ShadowAudioRecord
 * ({@code ShadowAudioRecord.setSource(new SineMicrophone(44100, 440))}). It hands out a sine tone
 * as 16-bit little-endian mono PCM at the pace of a real microphone: a blocking read waits until
 * its samples have been "recorded" by the clock, and like a device whose small buffer overflows it
 * keeps at most 40 ms of samples that nobody read.
 */
public class SineMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final int sampleRate;
    private final double frequency;
    private long startNanos = -1;
    private long delivered;

    public SineMicrophone(int sampleRate, double frequency) {
        this.sampleRate = sampleRate;
        this.frequency = frequency;
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
        // sizeInBytes is taken as 16-bit mono samples whatever format the AudioRecord was built
        // with, and an odd last byte is left unwritten, whereas a real microphone delivers the
        // configured format.
        int samples = sizeInBytes / 2;
        long recorded = (System.nanoTime() - startNanos) * sampleRate / 1_000_000_000L;
        delivered = Math.max(delivered, recorded - sampleRate / 25);
        if (!isBlocking) {
            samples = (int) Math.max(0, Math.min(samples, recorded - delivered));
        } else if (recorded < delivered + samples) {
            try {
                Thread.sleep((delivered + samples - recorded) * 1000 / sampleRate + 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        for (int i = 0; i < samples; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * frequency * (delivered + i) / sampleRate));
            audioData[offsetInBytes + 2 * i] = (byte) value;
            audioData[offsetInBytes + 2 * i + 1] = (byte) (value >> 8);
        }
        delivered += samples;
        return samples * 2;
    }
}
