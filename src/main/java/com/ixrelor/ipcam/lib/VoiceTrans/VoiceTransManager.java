/*
 * Wraps a tone-based data codec. A static block loads the voiceRecog native library when the class
 * is initialised. The static methods build a VoicePlayer or a VoiceRecognizer from a 19-entry
 * frequency table derived from a base value, then pass listener, start, stop and play calls
 * through to them. Every method is synchronized on the class, so these calls run one at a time
 * across threads.
 */
package com.ixrelor.ipcam.lib.VoiceTrans;

import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

public class VoiceTransManager {

    /**
     * Runs once when the class loads, so the library is already loaded before any method runs;
     * init loads it a second time and reports only whether that attempt throws.
     */
    static
    {
        System.loadLibrary("voiceRecog");
    }


    /**
     * Returns true when the library load returns without throwing; a load error gives false.
     */
    public static synchronized boolean init() {
        boolean bInit = false;
        try {
            System.loadLibrary("voiceRecog");
            bInit = true;
        }catch (Throwable e)
        {

        }
        return bInit;
    }


    public static synchronized VoicePlayer getVoicePlayer(int base) {
        // 19 tones spaced 150 Hz apart, starting at base
        int[] freqs = new int[19];
        for (int i = 0; i < freqs.length; i++) {
            // For base 4000 the table is 4000, 4150, 4300 and so on, ending at 4000 + 150 * 18 =
            // 6700.
            freqs[i] = base + 150 * i;
        }
        VoicePlayer vp = new VoicePlayer();
        vp.setFreqs(freqs);
        return vp;
    }

    public static synchronized VoiceRecognizer getVoiceRecognizer(int base,int period) {

        // 19 tones spaced 150 Hz apart, starting at base
        int[] freqs = new int[19];
        for (int i = 0; i < freqs.length; i++) {
            freqs[i] = base + 150 * i;
        }
        // The recognizer is built with a fixed 44100 sample rate, and only base shapes its
        // frequency table.
        VoiceRecognizer vr = new VoiceRecognizer(44100);
        vr.setFreqs(freqs);
        return vr;
    }

    public static synchronized void setVoiceRecognizerListener(VoiceRecognizer vr ,
                                                               VoiceRecognizerListener callback){
        vr.setListener(callback);
    }

    /**
     * vr must be non-null, or this call throws a NullPointerException.
     */
    public static synchronized void startListener(VoiceRecognizer vr){
        vr.start();
    }

    public static synchronized void stopListener(VoiceRecognizer vr){
        vr.stop();
    }


    public static synchronized void playVoicePlayerSSIDWIFI(VoicePlayer vp ,
                                                        String SSID ,
                                                        String Passphrasse ,
                                                        int validLen ,
                                                        int freq){
        // DataEncoder first combines the SSID and passphrase into one string, and the player sends
        // that encoded string rather than the raw values.
        String realdata = DataEncoder.encodeSSIDWiFi(SSID, Passphrasse);
        vp.play(realdata, validLen, freq);
    }

    public static synchronized void playVoicePlayer(VoicePlayer vp,
                                                    String data ,
                                                    int validLen ,
                                                    int freq){
        // Sends data exactly as given, with no encoding step, unlike the SSID variant above.
        vp.play(data,validLen,freq);
    }

}
