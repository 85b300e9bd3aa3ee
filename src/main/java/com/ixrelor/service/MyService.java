/*
 * Runs a background service that listens for incoming P2P sessions and reads control commands from
 * them. onCreate starts a ListenThread, which records each new session handle and gives it a
 * FrameReadThread, replacing a reader only after it has ended. Each reader pulls a 4-byte header
 * and then its payload. On two commands it launches the call screen, gated by the shared static
 * canLaunchCallActivity. onDestroy flags both kinds of thread and closes every recorded session.
 */
package com.ixrelor.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ixrelor.activity.Ipcam.PPCS_Server.PPCS_Becalling_Activity;
import com.ixrelor.log.Logger;
import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class MyService extends Service {
	private ListenThread listenThread = null;
	/**
	 * One reader thread per session handle; the listen thread writes this map and onDestroy walks
	 * it to stop readers and close sessions.
	 */
	private HashMap<Integer, FrameReadThread> sessionThreads = new HashMap<Integer, FrameReadThread>();
	/**
	 * Maps each connected handle to itself; an existing entry is left as it is.
	 */
	private HashMap<Integer,Integer> sessionHandles = new HashMap<Integer,Integer>();
	
	/**
	 * Shared by all sessions: a reader launches the call activity only while this is true,
	 * clearing it first, so later start commands launch nothing until it is set true again.
	 */
	public static boolean canLaunchCallActivity = true;

	@Override
	public void onCreate() {
		super.onCreate();
		listenThread = new ListenThread();
		// Set before start so the thread sees its service.
		listenThread.service = this;
		listenThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so clients cannot bind to this service.
		return null;
	}

	@Override
	public ComponentName startService(Intent service) {
		return super.startService(service);
	}
	
	@Override
	public void onDestroy() {
		// Threads are only flagged and interrupted, and their sessions closed, here; onDestroy
		// does not wait for them to finish.
		if(listenThread != null){
			try{
				this.listenThread.listening = false;
				this.listenThread.interrupt();
			}catch(Exception ex){}
			this.listenThread = null;
		}
		if(this.sessionThreads != null){
			for (Map.Entry<Integer, FrameReadThread> entry: this.sessionThreads.entrySet()) {
				Integer sessionHandle = entry.getKey();
				FrameReadThread frameReadThread = entry.getValue();
				
				frameReadThread.running = false;
				frameReadThread.interrupt();
				// Closing the session also wakes a reader blocked in its read.
				PPCS_APIs.PPCS_Close(sessionHandle);
			}
		}
		super.onDestroy();
	}

	class FrameReadThread extends Thread {
		public boolean running = false;
		/**
		 * Holds one header or one payload at a time; a larger payload size ends the session.
		 */
		byte[] readBuffer = new byte[1024 * 64];
		int sessionHandle = -1;
		/**
		 * Set to the wanted byte count before each read; after the header read, a positive value
		 * means data arrived.
		 */
		int[] readLength = new int[1];
		int ioType = 0;
		int lastStatus = 0;
		AVStreamIOHead streamIOHead = new AVStreamIOHead();
		AVFrameHead frameHead = new AVFrameHead();

		public FrameReadThread(boolean running, int sessionHandle) {
			this.running = running;
			this.sessionHandle = sessionHandle;
		}

		@Override
		public void run() {
			super.run();
			try {
				while (running) {
					// Each message starts with a 4-byte stream IO header.
					readLength[0] = 4;
					int read = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2,	readBuffer, readLength, -1);
					// Results -3 and -12 close the session and end the thread; any other non-zero
					// result is retried after 100 ms.
					if (read == -3	|| read == -12) {
						PPCS_APIs.PPCS_Close(sessionHandle);
						break;
					}

					if (read != 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					if (readLength[0] > 0) {
						// the stream IO header gives the type and the size of the payload that follows
						streamIOHead.setData(readBuffer);
						ioType = streamIOHead.getStreamIOType();
						int dataSize = streamIOHead.getDataSize();
						// Bounding dataSize by the buffer length keeps the payload read inside
						// readBuffer; a negative size also ends the session.
						if (dataSize < 0 || dataSize > readBuffer.length) {
							PPCS_APIs.PPCS_Close(sessionHandle);
							break;
						}
						readLength[0] = dataSize;

						// The payload overwrites the header at the start of readBuffer.
						read = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2,readBuffer, readLength, -1);
						// A failed payload read leaves no command to act on; the next header read
						// ends a closed session.
						if (read != 0) continue;

						ByteArrayInputStream bais = new ByteArrayInputStream(readBuffer, 0, 2);
						// The command is the first payload byte, read as a value from 0 to 255.
						int cmd = bais.read();
						switch (cmd) {
						case 16:
							Logger.log("test", "IOCTRL_DEV_LOGIN");
							break;

						case 17:
							Logger.log("test", "IOCTRL_DEV_LOGOUT");
							break;

						case 5:
							Logger.log("test", "IOCTRL_TYPE_SPEAKER_START");
							// Commands 5 and 3 both open the call activity with the session handle
							// as the SessionHandle extra; FLAG_ACTIVITY_NEW_TASK is needed because
							// a Service context has no task.
							if (MyService.canLaunchCallActivity) {
								MyService.canLaunchCallActivity = false;
								Intent intent = new Intent();
								intent.setClass(MyService.this,PPCS_Becalling_Activity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("SessionHandle",sessionHandle);
								intent.putExtras(bundle);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
							break;

						case 3:
							Logger.log("test", "IOCTRL_TYPE_AUDIO_START");
							if (MyService.canLaunchCallActivity) {
								MyService.canLaunchCallActivity = false;
								Intent intent = new Intent();
								intent.setClass(MyService.this,PPCS_Becalling_Activity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("SessionHandle",sessionHandle);
								intent.putExtras(bundle);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
							break;

						case 1:
							Logger.log("test", "IOCTRL_TYPE_VIDEO_START");
							break;

						case 2:
							Logger.log("test", "IOCTRL_TYPE_VIDEO_STOP");
							break;

						case 4:
							Logger.log("test", "IOCTRL_TYPE_AUDIO_STOP");
							break;

						case 6:
							break;

						default:
							Logger.log("test", "UNKNOW CMD");
							break;

						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop and the thread.
				e.printStackTrace();
			}

		}
	}

	class ListenThread extends Thread {
		MyService service = null;
		private boolean listening = false;

		@Override
		public void run() {
			super.run();
			int i = 0;

			// A do-while, so PPCS_Listen runs at least once; the third argument grows by one on
			// each pass.
			do {
				i = i + 1;
				int SessionHandle = PPCS_APIs.PPCS_Listen(
						"DEVICE_ID_PLACEHOLDER", 600, 10000 + i, (byte) 1,
						"API_LICENSE_PLACEHOLDER");
				Logger.log("test",String.format("******* SessionHandle=%d", SessionHandle));

				// Only non-negative results are treated as sessions.
				if (SessionHandle >= 0) {

					if(this.service.sessionHandles.get(SessionHandle) == null){
						this.service.sessionHandles.put(SessionHandle,SessionHandle);	
					}
					
					Logger.log("test",String.format("******* SessionHandle=%d connected", SessionHandle));

					// A new handle gets a reader that is started and then recorded; a recorded
					// handle gets a new reader only once its old one has ended.
					if (service.sessionThreads.get(SessionHandle) == null) {
						
						FrameReadThread frameReadThread = service.new FrameReadThread(true,SessionHandle);
						frameReadThread.start();

						
						service.sessionThreads.put(SessionHandle, frameReadThread);
					} else {
						FrameReadThread frameReadThread = service.sessionThreads.get(SessionHandle);
						if(!frameReadThread.isAlive()){
							frameReadThread.running = false;
							frameReadThread.interrupt();
							
							FrameReadThread t = service.new FrameReadThread(true,SessionHandle);
							t.start();
							service.sessionThreads.put(SessionHandle, t);
						}
					}
				}
			} while (listening);
		}
	}
}
