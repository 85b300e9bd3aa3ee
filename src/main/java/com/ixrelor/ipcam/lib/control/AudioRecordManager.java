/*
 * Holds at most one live AudioRecord and one echo canceller through a lazily created singleton.
 * Each getter first tears down anything it already holds. It then builds a mono 16-bit recorder on
 * the voice-communication source, starts it and returns it. The AEC variant also attaches an
 * AcousticEchoCanceler to that recorder's audio session when the device offers one. The returned
 * recorder stays owned by this manager, so the next getter call or uninitAudioRecord stops and
 * releases it.
 */
package com.ixrelor.ipcam.lib.control;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;

public class AudioRecordManager {
    private static AudioRecordManager instance = null;

    private AudioRecord m_AudioRecord = null;

    private AcousticEchoCanceler m_AcousticEchoCanceler = null;

    private AudioRecordManager()
    {

    }

    public static AudioRecordManager getInstance()
    {
        if(instance == null)
        {
            instance = new AudioRecordManager();
        }

        return instance;
    }

    /**
     * 获取音频录制
     */
    public AudioRecord getAudioRecord(int nSampleRateInHz, int nBufferSize)
    {
        // Releases any earlier recorder and canceller first, so repeated calls never leave two
        // recorders open through this manager.
        uninitAudioRecord();


        m_AudioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
                , nSampleRateInHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, nBufferSize);

        // Recording starts before the method returns, so the caller can read from the recorder
        // right away.
        m_AudioRecord.startRecording();

        return m_AudioRecord;
    }

    /**
     * 获取音频录制
     */
    public AudioRecord getAUdioRecordWidthAEC(int nSampleRateInHz, int nBufferSize)
    {
        uninitAudioRecord();

        AudioRecord audioRecord = null;

        // Without AEC support, or below API 16, a plain recorder is returned with no canceller
        // attached.
        if(!isDeviceSupport()
                || android.os.Build.VERSION.SDK_INT < 16)
        {
            audioRecord = getAudioRecord( nSampleRateInHz,  nBufferSize);
            return audioRecord;
        }

        audioRecord = getAudioRecord( nSampleRateInHz,  nBufferSize);

        // The canceller binds to this recorder's session id, so it can only be created after the
        // recorder exists.
        initAEC(audioRecord.getAudioSessionId());


        return audioRecord;
    }

    /**
     * 反初始化
     */
    public void uninitAudioRecord()
    {
        if ( m_AudioRecord != null )
        {
            try
            {
                m_AudioRecord.stop();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Released and cleared even if stop threw, so the next call starts fresh.
                m_AudioRecord.release();
                m_AudioRecord = null;
            }

        }

        // Runs whether or not a recorder existed, so a leftover canceller is also disabled and
        // freed.
        if(m_AcousticEchoCanceler != null) {

            m_AcousticEchoCanceler.setEnabled(false);
            m_AcousticEchoCanceler.release();
            m_AcousticEchoCanceler = null;

        }
    }


    public static boolean isDeviceSupport() {
        // AcousticEchoCanceler exists only from API 16, so isAvailable is called only on those
        // versions.
        if (Build.VERSION.SDK_INT >= 16) {
            return AcousticEchoCanceler.isAvailable();
        } else {
            return false;
        }
    }

    private boolean initAEC(int sessionId)
    {
        boolean isAvail = false;

        // Drops any earlier canceller, so the manager only holds the one tied to the new session.
        if(m_AcousticEchoCanceler != null) {

            m_AcousticEchoCanceler.setEnabled(false);
            m_AcousticEchoCanceler.release();
            m_AcousticEchoCanceler = null;
        }

        if(android.os.Build.VERSION.SDK_INT >= 16)
        {
            m_AcousticEchoCanceler = AcousticEchoCanceler.create(sessionId);

            m_AcousticEchoCanceler.setEnabled(true);
            // The result is read back from the effect rather than assumed from the setEnabled
            // call.
            isAvail = m_AcousticEchoCanceler.getEnabled();
        }

        return isAvail;
    }



}
