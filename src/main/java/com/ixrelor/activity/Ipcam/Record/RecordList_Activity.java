/*
 * Lists the recordings a camera holds for one day and downloads the selected ones into local
 * storage. onCreate and the date picker send command 792 for a whole day, and reply 793 in
 * ipCamListener rebuilds records and refreshes the adapter. The header toggle switches edit mode,
 * where rows show checkboxes and the download button queues the checked positions in
 * pendingIndexes. startNextDownload takes the head of that queue, sends command 794 and starts the
 * manager's download. Reply 795 with event 16 sets totalSize, and event 7 stops the download,
 * scans the file and moves on to the next position. Progress arrives through the frame-timer
 * callback.
 */
package com.ixrelor.activity.Ipcam.Record;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrelor.activity.Ipcam.CameraPlayBack.PlayBack_Activity;
import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.LogManager;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.IFrameTimer;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.util.DateFormatter;
import com.ixrelor.view.AsyncImageView.AsyncImageView;
import com.selnovo.totokan.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// 录像列表
public class RecordList_Activity extends Base_Activity {
	/**
	 * Read from the "did" extra. password is always left empty and is only forwarded to playback.
	 */
	private String deviceId = "";
	private String password = "";
	private Button dateButton = null;
	private ListView listView = null;
	private RecordAdapter adapter = null;
	private List<RecordItem> records = new ArrayList<RecordItem>();
	/**
	 * File size reported by event 16 of reply 795. It is the progress bar's maximum, and the bar
	 * is shown only while it is above zero.
	 */
	private int totalSize = 0;
	private int completedSize = 0;
	/**
	 * Position in records of the item being downloaded, or -1 when nothing is downloading.
	 */
	private int currentIndex = -1;
	private boolean editMode = false;
	private Button downloadButton = null;
	/**
	 * FIFO of checked row positions still to download. startNextDownload removes the head.
	 */
	private ArrayList<Integer> pendingIndexes = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replies reach onCmdIn only while this listener is registered. onPause clears it and
		// onResume registers it again.
		IpCamManager.getInstance().setIpCamInterFace(ipCamListener);

		// get param
		try {
			// When the extras are missing the exception is swallowed and deviceId stays empty.
			deviceId = getIntent().getExtras().getString("did");
			password = "";
		} catch (Exception e) {
		}

		// ui
		initViews();

		// 设置日期
		Calendar calendar = Calendar.getInstance();
		dateButton.setText(DateFormatter.format(calendar, DateFormatter.DATE_DELIMITED));
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		// Calendar.MONTH is zero-based, so March gives 2 and the query receives 3.
		int day = calendar.get(Calendar.DAY_OF_MONTH) + 0;

		// 获取列表
		showLoadingDialog("", "");
		// The loading dialog stays up until reply 793 hides it in onCmdIn.
		sendRecordListQuery(year, month, day);

		// edit / download toggle button
		tvSkip.setVisibility(View.VISIBLE);
		tvSkip.setBackgroundResource(R.drawable.sd_download);
		tvSkip.setText("");
		tvSkip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				editMode = !editMode;
				// Leaving edit mode clears the queue before cancelling so nothing further starts.
				// cancelCurrentDownload reads currentIndex, so it must run before currentIndex is
				// reset to -1.
				if (!editMode) {
					// 退出编辑 取消下载


					pendingIndexes.clear();
					// mark cancel
					cancelCurrentDownload();
					currentIndex = -1;

					// cancel timer
					IpCamManager.getInstance().stopDownload(deviceId);

					// 下载按钮状态
					downloadButton.setEnabled(false);
					downloadButton.setBackgroundResource(R.drawable.bg_grey_color_selector);

					// 日期按钮
					dateButton.setEnabled(true);
					dateButton.setBackgroundResource(R.drawable.btn_orange);

				} else {
					// 进入编辑

					// 下载按钮状态
					downloadButton.setEnabled(true);
					downloadButton.setBackgroundResource(R.drawable.btn_orange);

					// 日期按钮
					dateButton.setEnabled(false);
					// The date button stays disabled while editing, so a new list cannot replace
					// records while pendingIndexes and currentIndex hold positions into it.
					dateButton.setBackgroundResource(R.drawable.bg_grey_color_selector);
				}

				// 刷新列表
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 取消当前下载
	 */
	private void cancelCurrentDownload() {
		// Sends command 794 for the active item with step 1 and trans 0, so the final short is 2.
		// It does nothing when no download is active.
		if (currentIndex != -1) {
			// 取消当前
			RecordItem item = records.get(currentIndex);
			CMD_Head cmd = new CMD_Head(deviceId, new Normal_CMD(794, item.toDownloadCmd(0, 1, 0)));
			IpCamManager.getInstance().sendIOCmd(cmd);
		}
	}

	// init ui
	private void initViews() {
		setTitleText(getString(R.string.recordlist_title));
		setRightButtonVisible(false);

		setContentLayout(R.layout.activity_recordlist);
		// contentView is available only after setContentLayout, so the lookups must follow it.
		dateButton = contentView.findViewById(R.id.button_date);
		dateButton.setOnClickListener(dateClickListener);
		dateButton.setEnabled(true);
		dateButton.setBackgroundResource(R.drawable.btn_orange);

		listView = contentView.findViewById(R.id.listView1);
		adapter = new RecordAdapter(context);
		listView.setAdapter(adapter);

		// button
		downloadButton = contentView.findViewById(R.id.button_download);
		downloadButton.setEnabled(false);
		downloadButton.setBackgroundResource(R.drawable.bg_grey_color_selector);
		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Outside edit mode the button does nothing. In edit mode it stops the active
				// download, or starts one when idle.
				if (editMode) {
					if (currentIndex != -1) {


						// mark cancel
						cancelCurrentDownload();
						// cancel timer
						IpCamManager.getInstance().stopDownload(deviceId);

						currentIndex = -1;
						pendingIndexes.clear();
						adapter.notifyDataSetChanged();
					} else {
						// 加入所有选中的行
						pendingIndexes.clear();
						// Positions are collected in list order: checked rows 0 and 2 give the
						// queue [0, 2], and row 0 downloads first.
						int index = 0;
						for (RecordItem rec : records) {
							if (rec.isChecked()) {
								pendingIndexes.add(index);
							}
							index++;
						}

						// When nothing is checked, no download starts.
						if (pendingIndexes.size() > 0) {
							startNextDownload();
						}
					}
				}
			}
		});
	}

	public void updateProgress(final int progress) {
		// The callback may come from a non-UI thread, so the update is posted to the UI thread.
		// The raw value is stored, and getView caps it at totalSize.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Updates are dropped when no row is downloading or edit mode is off.
				if (currentIndex != -1 && editMode) {
					records.get(currentIndex).setProgress(progress);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		IpCamManager.getInstance().setIpCamInterFace(ipCamListener);
		IpCamManager.getInstance().setFrameTimerListener(deviceId, new IFrameTimer() {

			@Override
			public void frameTimer(int frameRate) {
				// The frameRate value from the timer is used as the download progress count.
				updateProgress(frameRate);
			}
		});

		// Every resume, including a return from playback, cancels any download and resets the
		// download state.
		cancelCurrentDownload();
		IpCamManager.getInstance().stopDownload(deviceId);
		editMode = false;
		currentIndex = -1;
		totalSize = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detaches both callbacks so that no progress or replies reach the activity while it is
		// paused.
		IpCamManager.getInstance().setFrameTimerListener(deviceId, null);

		hideLoadingDialog();
		IpCamManager.getInstance().setIpCamInterFace(null);
	}

	private class RecordAdapter extends BaseAdapter {
		private int thumbWidth;
		private int thumbHeight;

		public RecordAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			// Density converts the 120x80 dp thumbnail size to pixels: density 2.0 gives 240x160.
			thumbWidth = (int) (120 * AppEnvironment.getScreenDensity());
			thumbHeight = (int) (80 * AppEnvironment.getScreenDensity());
		}

		private LayoutInflater inflater = null;

		private class ViewHolder {
			public LinearLayout layout;
			public AsyncImageView thumbnail;
			public TextView titleText;
			public TextView timeText;
			public CheckBox checkBox;
			public ProgressBar progressBar;
		}

		private ViewHolder holder = null;

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the RecordItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.adapter_recordlist, null);
				holder = new ViewHolder();
				holder.layout = convertView.findViewById(R.id.linearLayout1);
				holder.layout.setOnClickListener(itemClickListener);
				holder.thumbnail = convertView.findViewById(R.id.asynicimageview1);

				holder.titleText = convertView.findViewById(R.id.textView1);
				holder.timeText = convertView.findViewById(R.id.textView2);
				holder.checkBox = convertView.findViewById(R.id.chkbox);
				holder.checkBox.setOnClickListener(checkClickListener);
				holder.progressBar = convertView.findViewById(R.id.progressBar);

				// The holder is stored on a new row so a recycled row can reuse its looked-up
				// views.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			RecordItem item = records.get(position);

			// Recycled rows change position, so the position tag is rewritten on every bind. The
			// click listeners read it back.
			holder.layout.setTag(position);
			holder.checkBox.setTag(position);

			holder.thumbnail.setDefaultImage(R.drawable.default_record);
			// An empty source is passed, so the row shows the default image.
			holder.thumbnail.loadImageWithSize("", thumbWidth, thumbHeight, false);

			holder.titleText.setText(item.getTimeText());
			holder.progressBar.setVisibility(View.INVISIBLE);
			if (editMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(item.isChecked());
				// The bar appears only on the downloading row after event 16 has set totalSize.
				if (currentIndex == position & totalSize > 0) {
					// 显示进度条
					holder.progressBar.setVisibility(View.VISIBLE);

					// 设置进度
					holder.progressBar.setMax(totalSize);
					int value = item.getProgress();
					// A progress of 1200 with totalSize 1000 shows as 1000.
					if (value > totalSize)
						value = totalSize;
					holder.progressBar.setProgress(value);
				} else {
					holder.progressBar.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	private OnClickListener checkClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			CheckBox box = (CheckBox) view;
			int index = (Integer) view.getTag();
			// Copies the box state into the record so it survives row recycling. The download
			// button reads it when it builds the queue.
			records.get(index).setChecked(box.isChecked());
		}
	};

	private OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View view) {
			int p = (Integer) view.getTag();

			RecordItem item = records.get(p);

			// In edit mode a row tap does nothing. Otherwise playback opens with "did", "pw" and
			// the record under "event".
			if (!editMode) {
				// 播放回放
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("did", deviceId);
				bundle.putString("pw", password);
				bundle.putSerializable("event", item);
				intent.putExtras(bundle);
				intent.setClass(RecordList_Activity.this, PlayBack_Activity.class);
				startActivity(intent);
			}
		}
	};

	private OnClickListener dateClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// 选择日期
			Calendar calendar = Calendar.getInstance();
			// The dialog always opens on today's date, not on the date last chosen.
			DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					dateButton.setText(DateFormatter.format(calendar, DateFormatter.DATE_DELIMITED));

					// clear all
					showLoadingDialog("", "");

					// send query
					sendRecordListQuery(year, monthOfYear + 1, dayOfMonth);
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

			dialog.show();
		}
	};

	private void sendRecordListQuery(int year, int month, int day) {
		// The payload has an int index of 0, then a start time and an end time. Each time is a
		// 2-byte year, month, day, a zero byte, hour, minute and second. That is 4 + 8 + 8 = 20
		// bytes, so the last 2 of the 22 bytes stay zero.
		ByteBuffer buffer = ByteBuffer.allocate(22);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(0); // index

		// 开始时间
		buffer.putShort((short) year);
		buffer.put((byte) month);
		buffer.put((byte) day);
		buffer.put((byte) 0x00);
		buffer.put((byte) 0x00);
		buffer.put((byte) 0x00);
		buffer.put((byte) 0x00);

		// 结束时间
		buffer.putShort((short) year);
		buffer.put((byte) month);
		buffer.put((byte) day);
		buffer.put((byte) 0x00);
		// The end time is 23:59:59, so the range covers the whole day. The start time is 00:00:00.
		buffer.put((byte) 0x17);
		buffer.put((byte) 0x3B);
		buffer.put((byte) 0x3B);

		// The reply comes back as type 793 in onCmdIn.
		CMD_Head cmd = new CMD_Head(deviceId, new Normal_CMD(792, buffer));
		IpCamManager.getInstance().sendIOCmd(cmd);
	}

	// 开始下载
	private void startDownload(int index) {
		// currentIndex is set first so that getView and updateProgress target this row.
		currentIndex = index;
		// 建立目录
		RecordItem rec = records.get(index);

		// reset value
		totalSize = 0;
		completedSize = 0;

		// 存放路径：/Environment.DIRECTORY_DCIM/Totokan/DeviceID/xxxx.mp4
		final String dlPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Totokan/";
		File pathFile = new File(dlPath);
		File file = new File(pathFile.getAbsolutePath() + "/" + deviceId);
		// mkdir creates only one level, so the Totokan folder is made before the device folder.
		// Failures are ignored.
		if (!pathFile.exists()) {
			try {
				// 按照指定的路径创建文件夹
				pathFile.mkdir();
			} catch (SecurityException e) {

			}
		}
		if (!file.exists()) {
			try {
				// 按照指定的路径创建文件夹
				file.mkdir();
			} catch (SecurityException e) {
			}
		}

		final String filePath = file.getAbsoluteFile() + "/" + rec.getFileName() + ".mp4";

		// trans mode
		IpCamManager manager = IpCamManager.getInstance();
		// Connect mode 3 selects trans 4, and any other mode selects 1. The value is sent with
		// step 16.
		int transMode = 1;
		if (3 == manager.getConnectMode(deviceId))
			transMode = 4;

		// 发送下载请求
		manager.sendIOCmd(new CMD_Head(deviceId, new Normal_CMD(794, rec.toDownloadCmd(0, 16, transMode))));

		manager.startDownload(deviceId, filePath);

		// refresh list
		adapter.notifyDataSetChanged();
	}

	private void downloadNextOrFinish() {
		// Called after event 7. It either starts the next queued position or marks the screen idle
		// with currentIndex -1.
		if (pendingIndexes.size() > 0) {
			startNextDownload();
		} else {
			currentIndex = -1;
			LogManager.debug("dl", "*** dlRows empty !!!! download finish");

			adapter.notifyDataSetChanged();
		}
	}

	private void startNextDownload() {
		// Stops the active transfer on both sides before starting the next one. pendingIndexes
		// must be non-empty, and both callers check its size.
		cancelCurrentDownload();
		// cancel timer
		IpCamManager.getInstance().stopDownload(deviceId);

		// start download
		int index = pendingIndexes.get(0);
		pendingIndexes.remove(0);
		startDownload(index);
	}

	// 返回消息
	private IpCamInterFace ipCamListener = new IpCamInterFace() {
		@Override
		public void onConnect(final P2p_Action_Response response) {

		}

		@Override
		public void onActionFinish(String deviceID, String action_name, Object object) {

		}

		@Override
		public void onCmdOut(final P2p_Action_Response response) {

		}

		@Override
		public void onCmdIn(final P2p_Action_Response response) {
			try {
				// 录像列表
				if (response.ret_CmdIn.ioCtrlType[0] == 793) {
					// 关闭等待
					hideLoadingDialog();

					byte[] data = response.ret_CmdIn.data;
					ByteBuffer buffer = ByteBuffer.wrap(data);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.getInt();
					buffer.getInt();
					buffer.get();
					buffer.get();
					// count is a signed short, and a negative value adds no rows.
					short count = buffer.getShort();

					// 获取列表
					records.clear();
					// If the data is shorter than count implies, getShort or get throws and the
					// outer catch swallows it, leaving records cleared or partly filled.
					for (int i = 0; i < count; i++) {
						RecordItem evt = new RecordItem();
						evt.year = buffer.getShort();
						evt.month = buffer.get();
						evt.day = buffer.get();
						buffer.get();
						evt.hour = buffer.get();
						evt.minute = buffer.get();
						evt.second = buffer.get();
						evt.channel = buffer.get();
						evt.recordType = buffer.get();
						evt.sequence = buffer.getShort();

						records.add(evt);
					}

					adapter.notifyDataSetChanged();
				} else if (response.ret_CmdIn.ioCtrlType[0] == 795) {
					// 单个文件回放下载状态。
					byte[] data = response.ret_CmdIn.data;
					ByteBuffer buffer = ByteBuffer.wrap(data);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					// The layout is an int event and a skipped int, then a jump to offset 16 for
					// an int size. Events other than 16 and 7 are ignored.
					final int event = buffer.getInt();
					buffer.getInt();

					buffer.position(16);
					int size = buffer.getInt();
					switch (event) {
						case 16:
							// Sets the progress bar maximum for the active row.
							totalSize = size;
							break;
						case 7:
							// 完成
							Log.e("dl", "*************************");
							Log.e("dl", "******** AVIOCTRL_RECORD_PLAY_END *********");
							Log.e("dl", "*************************");
							completedSize = totalSize;

							adapter.notifyDataSetChanged();

							// The download is stopped before its file name is read and before the
							// next item starts.
							IpCamManager.getInstance().stopDownload(deviceId);

							String dlFile = IpCamManager.getInstance().get_dlFile();
							if (dlFile != null) {
								String[] filePaths = new String[] { dlFile };
								String[] mimeType = new String[] { "video/mp4" };
								// 视频文件改变后请重新扫描目录
								MediaScannerConnection.scanFile(RecordList_Activity.this,// 扫描单个文件完成后的图库中记录的文件位置，这里是视频
										filePaths, mimeType, new MediaScannerConnection.OnScanCompletedListener() {
										public void onScanCompleted(String path, Uri uri) {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(RecordList_Activity.this, getResources().getString(R.string.toast_rec_finish), Toast.LENGTH_LONG).show();
												}
											});
										}
									});
							}

							// next download
							downloadNextOrFinish();
							break;
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onVideo(P2p_Action_Response response) {

		}

		@Override
		public void onLanSearch(ArrayList<LanSearchData> reslist) {

		}
	};
}
