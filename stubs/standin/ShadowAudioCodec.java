/*
 * Stand-in for the audio codec library (libAudioCodec, native code that can't be had here): a
 * Robolectric shadow of com.syrevio.util.AudioCodec's decode, which the app calls with the codec
 * of the frame, 1280 G.711 A-law or 1281 G.711 µ-law, as its first argument.
 */
package standin;

import com.syrevio.util.AudioCodec;
import com.syrevio.util.DecG726;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = AudioCodec.class, isInAndroidSdk = false)
public class ShadowAudioCodec {

    /**
     * Decodes what is left of input into 16-bit PCM in output; returns the PCM's length.
     */
    @Implementation
    protected static int decode(int codec, ByteBuffer input, ByteBuffer output) {
        byte[] coded = new byte[input.remaining()];
        input.get(coded);
        byte[] pcm = new byte[2 * coded.length];
        int size = DecG726.g711_decode(pcm, coded, coded.length, codec == 1281 ? 1 : 0);
        output.put(pcm, 0, size);
        return size;
    }
}
