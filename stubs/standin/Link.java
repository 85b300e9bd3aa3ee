/*
 * Part of the stand-in P2P network of stubs/: how a stand-in camera's session sends to the app,
 * each SDK stand-in framing it with its own heads.
 */
package standin;

public interface Link {
    void reply(int ioType, byte[] payload);

    /** An H.264 access unit in Annex B form, at timeMs of the stream. */
    void video(byte[] frame, boolean keyFrame, long timeMs);

    /** 8 kHz mono 16-bit PCM, at timeMs of the stream. */
    void audio(byte[] pcm, long timeMs);
}
