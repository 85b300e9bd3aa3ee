/*
 * Stand-in for the fish-eye dewarping library (libFECLib, native code that can't be had here, and
 * that no served package offers): a Robolectric shadow of nativeLib's called methods. It hands
 * the picture on unwarped, scaled to the output size.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

import main.java.photos.panaroma360.fec.nativeLib;

@Implements(value = nativeLib.class, isInAndroidSdk = false)
public class ShadowNativeLib {
    @Implementation
    protected void Init(int outW, int outH, int inW, int inH, int poc) {
    }

    @Implementation
    protected void Clear() {
    }

    /**
     * The app passes the FEC parameters, then the planar YUV 4:2:0 picture, then the buffer for
     * the w x h result, whose size the input is scaled to (its shape taken as the output's).
     */
    @Implementation
    protected void EPTZ(float pan, float tilt, float fov, int mode, ByteBuffer fecParams, ByteBuffer picture, ByteBuffer out, int w, int h) {
        int inPixels = picture.capacity() * 2 / 3;
        int inW = (int) Math.round(Math.sqrt((double) inPixels * w / h)) & ~1;
        int inH = inW == 0 ? 0 : inPixels / inW & ~1;
        if (inW == 0 || inH == 0 || out.capacity() < w * h * 3 / 2)
            return;
        int[][] planes = {{0, 0, inW, inH, w, h}, {inW * inH, w * h, inW / 2, inH / 2, w / 2, h / 2},
                {inW * inH * 5 / 4, w * h * 5 / 4, inW / 2, inH / 2, w / 2, h / 2}};
        for (int[] p : planes)
            for (int row = 0; row < p[5]; row++)
                for (int col = 0; col < p[4]; col++)
                    out.put(p[1] + row * p[4] + col, picture.get(p[0] + row * p[3] / p[5] * p[2] + col * p[2] / p[4]));
    }
}
