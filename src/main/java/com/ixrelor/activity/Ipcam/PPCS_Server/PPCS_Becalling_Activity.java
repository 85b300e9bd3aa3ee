/*
 * An incoming-call screen for a P2P session. It reads a session handle from the launching intent
 * and closes at once if the handle is not valid. Pressing answer builds a CallSession and starts
 * two threads. PlayThread reads framed audio on channel 3 and plays the bytes after a 16-byte head
 * through an 8 kHz mono 16-bit AudioTrack. RecordThread captures 8 kHz microphone audio,
 * G.711-encodes it and writes 20-byte-headed frames on channel 1. Both threads use the activity's
 * audio fields and are stopped in onPause.
 */
package com.ixrelor.activity.Ipcam.PPCS_Server;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.encoder.util.EncG726;
import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.AudioRecordManager;
import com.ixrelor.service.MyService;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;
import com.selnovo.totokan.R;

import java.util.Arrays;

public class PPCS_Becalling_Activity extends Base_Activity {
    /**
     * Stays -1 when the extras are missing or the lookup throws, so onCreate finishes the activity
     * in that case.
     */
    private int sessionHandle = -1;
    private Button endButton;
    private Button answerButton;

		private CallSession callSession = null;
	    private PlayThread playThread = null;
	    private AudioTrack audioTrack = null;
	    private RecordThread recordThread = null;
	    private AudioRecord audioRecord = null;
		
	    /**
	     * Holds 640 bytes of 16-bit PCM, which is 320 samples or 40 ms at 8 kHz.
	     */
	    private byte[] audioBuffer = new byte[640];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            sessionHandle = getIntent().getExtras().getInt("SessionHandle");
        } catch (Exception e) {
        }

        if (sessionHandle < 0) {
            finish();
            return;
        }
        initViews();
    }

    private void initViews() {
        setTitleBarVisible(false);
        setContentLayout(R.layout.activity_ppcs_becalling);
        endButton = contentView.findViewById(R.id.button1);
        endButton.setOnClickListener(clickListener);
        answerButton = contentView.findViewById(R.id.button2);
        answerButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == answerButton.getId()) {


                // The session must exist before RecordThread starts, because sendAudioFrame reads
                // its handle and active flag.
                callSession = new CallSession();
                callSession.sessionHandle = sessionHandle;
                callSession.active = true;
                callSession.paused = false;
                answerButton.setEnabled(false);
                answerButton.setVisibility(View.INVISIBLE);

        		// The null checks stop a repeated tap from starting duplicate threads. These
        		// fields are never reset, so threads stopped in onPause are not started again
        		// here.
        		if (playThread == null) {
        			playThread = new PlayThread(sessionHandle);
        			playThread.start();
        		}

        		if (recordThread == null) {
        			recordThread = new RecordThread();
        			recordThread.start();
        		}

            }


            else if (v.getId() == endButton.getId()) {
                finish();


            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 
     * 音频采集发送线程，
     *
     */
    class RecordThread extends Thread {
    	/**
    	 * Volatile so that a flag set from the UI thread by requestStop is seen by the loop in
    	 * run.
    	 */
    	private volatile boolean stopRequested = false;

		int writeResult = 0;

		/**
		 * One-element arrays act as out-parameters that PPCS_Check_Buffer fills.
		 */
		int[] writeSize = new int[1];
		int[] pendingSize = new int[1];

		public RecordThread() {
			try {
				int bufferSizeInBytes = AudioRecord.getMinBufferSize(8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// This sets the activity's audioRecord field. If creation throws, the field stays
				// null and sendAudioFrame returns at once on each pass.
				audioRecord = AudioRecordManager.getInstance().getAudioRecord(8000, bufferSizeInBytes);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void requestStop() {
			stopRequested = true;
			interrupt();
		}

		public boolean isStopRequested() {
			return stopRequested;
		}

		@Override
		public final void run() {
			try {
				while (!isStopRequested()) {
					sendAudioFrame();
				}
			} catch (InterruptedException exc) {
			} finally {
				// Runs on every exit from the loop, so the recorder is always handed back to
				// AudioRecordManager.
				release();
			}
		}
    	
    	public void sendAudioFrame() throws InterruptedException {
    		if (audioRecord == null) {
    			if (isStopRequested())
    				return;
    			return;
    		}
    		// A negative read result is an error code, so that frame is skipped.
    		int readBytes = audioRecord.read(audioBuffer, 0, 640);
    		if (readBytes < 0) {
    			return;
    		}
    		byte[] byteOut = new byte[320];
    		// G.711 turns each 16-bit sample into one byte, so a full 640-byte read fits the
    		// 320-byte output.
    		int nLen = EncG726.g711_encode(byteOut, audioBuffer, readBytes, 0);
    		try {
    			if (callSession.sessionHandle < 0)
    				return;
    			if (!callSession.active)
    				return;
				// The frame is a 20-byte head plus the payload. For nLen 320, the frame is 340
				// bytes and bytes 0-3 get 336 little-endian (50 01 00 00); byte 3 is then
				// overwritten with 0x02. Bytes 12-15 carry nLen and bytes 16-19 stay zero.
				int bufLen = 20+nLen;
    			byte[] frameBuffer = new byte[bufLen];
    			Arrays.fill(frameBuffer, (byte) 0);
				System.arraycopy(intToBytes(16+nLen), 0, frameBuffer, 0, 4);
				frameBuffer[3] = (byte) 0x02;
				frameBuffer[4] = (byte) 0x00;
				frameBuffer[5] = (byte) 0x05;
				frameBuffer[6] = (byte) 0x01;
				frameBuffer[7] = (byte) 0x00;
				frameBuffer[8] = (byte) 0x00;
				frameBuffer[9] = (byte) 0x00;
				frameBuffer[10] = (byte) 0x00;
				frameBuffer[11] = (byte) 0x00;
				frameBuffer[12] = (byte) (nLen);
				frameBuffer[13] = (byte) (nLen >>> 8);
				frameBuffer[14] = (byte) (nLen >>> 16);
				frameBuffer[15] = (byte) (nLen >>> 24);
				System.arraycopy(byteOut, 0, frameBuffer, 20, nLen);
    			writeResult = PPCS_APIs.PPCS_Check_Buffer(callSession.sessionHandle, (byte) 1, writeSize, pendingSize);
    			if (writeResult == -13 || writeResult == -12 || writeResult != -11) {
    			}
    			// When more than 1 MiB is still pending on channel 1, the frame is dropped instead
    			// of queued.
    			if ((pendingSize[0]) > 1024 * 1024)
    				return;
    			writeResult = PPCS_APIs.PPCS_Write(callSession.sessionHandle, (byte) 1, frameBuffer, bufLen);
    		} catch (Exception ex) {
    		}
    	}
    	
		public void release() {
			audioRecord = null;
			AudioRecordManager.getInstance().uninitAudioRecord();
		}

    }

    /**
     * 
     * 音频播放线程，
     *
     */
    class PlayThread extends Thread {
    	/**
    	 * Its 64 KiB size is the upper bound on a frame that playNextFrame accepts.
    	 */
    	byte[] readBuffer = new byte[65536];
    	int[] lengthRef = new int[1];
    	
		private volatile boolean stopRequested = false;
		int sessionHandle;
		AVStreamIOHead streamHead = new AVStreamIOHead();

		public PlayThread(int sessionHandle) {
			this.sessionHandle = sessionHandle;
			int bufferSizeInBytes = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// Built and started in the constructor, so writes from run play as soon as they
			// arrive.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
					bufferSizeInBytes, AudioTrack.MODE_STREAM);

			audioTrack.setStereoVolume(1.0f, 1.0f);// 设置当前音量大小

			audioTrack.play();
		}

		public void requestStop() {
			stopRequested = true;
			interrupt();
		}

		public boolean isStopRequested() {
			return stopRequested;
		}
		
		@Override
		public final void run() {
			try {
				while (!isStopRequested()) {
					playNextFrame();
				}
			} catch (InterruptedException exc) {
			} finally {
				release();
			}
		}
		
		public void playNextFrame() throws InterruptedException {
			// read the 4-byte head first, then the payload whose size it announces
			lengthRef[0] = 4;
			int ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3, readBuffer, lengthRef, -1);
			// Either of these codes closes the session and ends the loop, and release then stops
			// the track.
			if (ret == -3 || ret == -12) {
				PPCS_APIs.PPCS_Close(sessionHandle);
				stopRequested = true;
				return;
			}
			streamHead.setData(readBuffer);
			int dataSize = streamHead.getDataSize();
			// The size must at least cover the 16-byte head that is skipped on playback, and it
			// must fit the buffer.
			if (dataSize < 16 || dataSize > readBuffer.length) {
				return;
			}
			lengthRef[0] = dataSize;
			ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3, readBuffer, lengthRef, -1);
			// Checks the byte count actually returned, not the count asked for. For example, 336
			// bytes read plays 320 bytes starting at offset 16.
			if (lengthRef[0] < 16 || lengthRef[0] > readBuffer.length) {
				return;
			}
			audioTrack.write(readBuffer, 16, lengthRef[0] - 16);
		}

		public void release() {
			audioTrack.stop();
			audioTrack.release();
		}

	}
    
    
    /**
     * Of these fields, the shown code reads only sessionHandle and active.
     */
    public static class CallSession {
    	public boolean paused = false;
    	public boolean active = false;
    	public Object lock = new Object();
    	public int sessionHandle = -1;
    	public int sentFrames;
    	public int receivedFrames;
    	
    	public CallSession() {
    		paused = false;
    		active = false;
    		sentFrames = 0;
    		receivedFrames = 0;
    	}
    	    	
    }

    @Override
    protected void onPause() {
		// Each thread releases its own audio object once its loop ends.
		if (playThread != null)
			playThread.requestStop();

		if (recordThread != null)
			recordThread.requestStop();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        startService(new Intent(context, MyService.class));
        super.onDestroy();
    }
    
	/**
	 * Packs the value little-endian. For example, 336 becomes 50 01 00 00.
	 */
	public static final byte[] intToBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8),
				(byte) (value >>> 16), (byte) (value >>> 24) };
	}

}
