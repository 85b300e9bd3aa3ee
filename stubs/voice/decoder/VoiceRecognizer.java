/*
 * Stand-in for the sound-wave Wi-Fi setup library's recognizer (native code that can't be had
 * here, and that no served package offers): it keeps its settings and whether it listens, and
 * hears nothing.
 */
package voice.decoder;

public class VoiceRecognizer {
    private final int sampleRate;
    private int[] freqs = new int[0];
    private VoiceRecognizerListener listener = null;
    private boolean listening = false;

    public VoiceRecognizer(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFreqs(int[] freqs) {
        this.freqs = freqs;
    }

    public void setListener(VoiceRecognizerListener listener) {
        this.listener = listener;
    }

    public void start() {
        listening = true;
    }

    public void stop() {
        listening = false;
    }
}
