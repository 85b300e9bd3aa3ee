/*
 * Stand-in for the sound-wave Wi-Fi setup library's player (native code that can't be had here):
 * plays each byte of the text as two tones from its table, one for each half of the byte.
 */
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class VoicePlayer {
    private static final int SAMPLE_RATE = 44100;
    private static final int TONE_SAMPLES = SAMPLE_RATE / 20;
    private int[] freqs = new int[0];

    public void setFreqs(int[] freqs) {
        this.freqs = freqs;
    }

    /**
     * Plays the first validLen bytes of data; freq is the tone that opens and closes it.
     */
    public void play(String data, int validLen, int freq) {
        byte[] bytes = data.getBytes();
        int count = Math.min(validLen, bytes.length);
        short[] pcm = new short[(2 * count + 2) * TONE_SAMPLES];
        int at = tone(pcm, 0, freq);
        for (int i = 0; i < count; i++) {
            at = tone(pcm, at, freqs[(bytes[i] >> 4 & 0x0F) % freqs.length]);
            at = tone(pcm, at, freqs[(bytes[i] & 0x0F) % freqs.length]);
        }
        tone(pcm, at, freq);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2, AudioTrack.MODE_STATIC);
        track.write(pcm, 0, pcm.length);
        track.play();
    }

    private static int tone(short[] pcm, int at, int freq) {
        for (int i = 0; i < TONE_SAMPLES; i++)
            pcm[at + i] = (short) (12000 * Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE));
        return at + TONE_SAMPLES;
    }
}
