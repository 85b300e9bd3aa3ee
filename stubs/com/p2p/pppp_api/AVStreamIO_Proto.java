/*
 * Stand-in for the PPCS SDK's request builders (SDK code that can't be had here): only the pan and
 * tilt request the app builds.
 */
package com.p2p.pppp_api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVStreamIO_Proto {

    public static class PTZ {
        /**
         * A pan and tilt request, 16 bytes little-endian: key, channel, direction and speed.
         */
        public static ByteBuffer newReq(int key, int channel, int direction, int speed) {
            ByteBuffer req = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            req.putInt(key).putInt(channel).putInt(direction).putInt(speed);
            return req;
        }
    }
}
