/*
 * Plays the shutter sound from a raw resource through a SoundPool, with one shared instance handed
 * out by getInstance. Each playShutterSound call builds a fresh pool and plays the sample once it
 * has loaded.
 */
package com.ixrelor.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.selnovo.totokan.R;

public class SoundPlayer {

    private static SoundPlayer _instance = null;
    private Context _context = null;

    private SoundPool _sp = null;
    private int _soundId = -1;
    private int _streamId = -1;

    //シャッター音を再生します
    public void playShutterSound()
    {
        // A new pool is created on every call and holds at most one stream; the previous one is
        // released.
        SoundPool sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Releasing the old pool stops anything it was still playing, so rapid calls cut the
        // previous shutter sound off.
        if (_sp != null) _sp.release();
        _sp = sp;

        sp.load(_context, R.raw.takepic, 1);
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Full left and right volume, priority 1, no loop and normal rate; the load status
                // is not checked before playing.
                soundPool.play(sampleId, 1.0f, 1.0f, 1, /*loop--1=forever*/0, /*rate--0.5~2.0*/1.0f);
            }
        });
    }

    /**
     * The first context passed is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized SoundPlayer getInstance(Context context) {
        if (_instance == null) {
            _instance = new SoundPlayer(context);
        }
        return _instance;
    }

    public SoundPlayer(Context context)
    {
        _context = context;
    }
}
