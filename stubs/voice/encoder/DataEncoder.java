/*
 * Stand-in for the sound-wave Wi-Fi setup library's data encoder (native code that can't be had
 * here): packs the network name and password into one text to play.
 */
package voice.encoder;

public class DataEncoder {

    public static String encodeSSIDWiFi(String ssid, String password) {
        return ssid + "\n" + password;
    }
}
