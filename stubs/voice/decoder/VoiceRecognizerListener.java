/*
 * Stand-in for the sound-wave Wi-Fi setup library's listener type (native code that can't be had
 * here). Nothing in the app implements it, so it declares nothing.
 */
package voice.decoder;

public interface VoiceRecognizerListener {
}
