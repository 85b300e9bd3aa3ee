/*
 * Reads a camera's ID and password from the launching intent, connects to the camera through
 * IpCamManager and, once it is connected, asks for its event list. The answer arrives in onCmdIn
 * as one or more raw packets. These are parsed into CameraEvent_Data and added to eventList, the
 * same list the adapter displays. The activity registers itself as the manager's callback in
 * onCreate and onResume and clears it in onPause. Tapping an event opens PlayBack_Activity with
 * the ID, the password and the event's time.
 */
package com.ixrelor.activity.Ipcam.CameraEvent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixrelor.activity.Ipcam.CameraPlayBack.PlayBack_Activity;
import com.ixrelor.activity.Ipcam.Record.RecordItem;
import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.ipcam.lib.control.CameraEvent_Data;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.selnovo.totokan.R;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.ArrayList;

public class EventList_Activity extends Base_Activity implements IpCamInterFace
{
	private String deviceId;
	private String password;
	private ArrayList<CameraEvent_Data> eventList = new ArrayList<>();
	private ListView eventListView = null;;
	private EventListAdapter eventAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// If the extras are missing, the exception is swallowed and deviceId and password stay
			// null.
			deviceId = getIntent().getExtras().getString("did");
			password = getIntent().getExtras().getString("pw");
		}
		catch (Exception e)
		{
		}

		initViews();

		// The callback is registered before connect is called, so onConnect can reach this
		// activity.
		IpCamManager.getInstance().setIpCamInterFace(this);
		IpCamManager.getInstance().connect(deviceId, password);

	}

	private void initViews()
	{
		setRightButtonVisible(false);
		setContentLayout(R.layout.activity_eventlist);

		eventListView = contentView.findViewById(R.id.listView1);
		eventAdapter = new EventListAdapter(context, eventList);
		eventListView.setAdapter(eventAdapter);
		eventListView.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IpCamManager.getInstance().setIpCamInterFace(this);
	}

	@Override
	protected void onPause()
	{
		IpCamManager.getInstance().setIpCamInterFace(null);
		super.onPause();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			CameraEvent_Data ed = eventList.get(position);
			Intent intent = new Intent();
			intent.setClass(context, PlayBack_Activity.class);
			Bundle bundle = new Bundle();
			bundle.putString("did", deviceId);
			bundle.putString("pw", password);
			// The playback screen reads the event as a RecordItem, so the event's time (STimeDay:
			// year u16, month, day, weekday, hour, minute, second) is handed on in one.
			byte[] time = ed.eventTime.toByteArray();
			RecordItem event = new RecordItem();
			// The year is a little-endian 16-bit value. For example, bytes 0x10 and 0x02 give 0x10
			// | 0x200 = 528. Byte 4, the weekday, is not copied.
			event.year = (time[0] & 0xFF) | (time[1] & 0xFF) << 8;
			event.month = time[2];
			event.day = time[3];
			event.hour = time[5];
			event.minute = time[6];
			event.second = time[7];
			bundle.putSerializable("event", event);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	@Override
	public void onConnect(P2p_Action_Response response)
	{
		// Connection reports for other devices are ignored.
		if (response.did.equals(deviceId))
		{
			// Only the connected state sends the request. Any other state leaves the screen
			// unchanged.
			if (response.ret_Connect == IpCamManager.DEV_CONNECTED)
			{
				showLoadingDialog("Notice", "search event list");
				IpCamManager.getInstance().sendEventListREQ(deviceId);
			}
		}

	}

	@Override
	public void onCmdOut(P2p_Action_Response response)
	{

	}

	@Override
	public void onCmdIn(P2p_Action_Response response)
	{
		// Responses with no command type are dropped before the type is read.
		if (response == null || response.ret_CmdIn == null ||
				response.ret_CmdIn.ioCtrlType == null ||
				response.ret_CmdIn.ioCtrlType.length == 0)
			return;
		// 793: event list response
		if (response.ret_CmdIn.ioCtrlType[0] == 793)
		{
			byte[] data = response.ret_CmdIn.data;
			// The 12-byte header holds the packet index at byte 8, the end flag at byte 9 and the
			// event count at byte 10, and the events start at byte 12.
			if (data.length < 12)
				return;

			// An end flag of 1 marks an answer's last packet. Only that packet closes the loading
			// dialog.
			byte rtlt = data[9];
			// Status 2 comes again with each connection check and asks again; an answer's first
			// packet (index 0, byte 8) replaces the list.
			if (data[8] == 0)
				eventList.clear();
			// The count is a signed byte, so a value above 127 reads as negative and the loop is
			// skipped.
			byte eventCount = data[10];
			if (eventCount > 0)
			{
				int size = AVIOCTRLDEFs.SAvEvent.getTotalSize();
				for (int i = 0; i < eventCount; i++)
				{
					// stop when the packet holds no further complete event
					if (12 + i * size + 10 > data.length)
						break;

					// event time
					byte[] timeBytes = new byte[8];
					// Event i starts at 12 + i*size and holds 8 time bytes, then the type at +8
					// and the status at +9. With i = 2, for example, the packet must be at least
					// 12 + 2*size + 10 bytes long.
					System.arraycopy(data, 12 + i * size, timeBytes, 0, timeBytes.length);
					AVIOCTRLDEFs.STimeDay sd = new AVIOCTRLDEFs.STimeDay(timeBytes);

					// event type
					byte eventType = data[12 + i * size + 8];
					// event status
					byte eventStatus = data[12 + i * size + 9];

					CameraEvent_Data ed = new CameraEvent_Data(eventType, sd, eventStatus);
					// Events are appended, so the results spread over an answer's several
					// packets accumulate.
					eventList.add(ed);
				}
				// The list is refreshed only when the packet carried events. A packet with a count
				// of zero after a clear leaves the old rows on screen until the next change.
				eventAdapter.notifyDataSetChanged();
			}
			if (rtlt == 1)
			{
				// The dialog opened in onConnect stays up until a packet with the end flag
				// arrives.
				hideLoadingDialog();
				showToast("搜尋完成");
			}
		}

	}

	@Override
	public void onVideo(P2p_Action_Response response)
	{

	}

	@Override
	public void onLanSearch(ArrayList<LanSearchData> lsList)
	{

	}

	@Override
	public void onActionFinish(String did, String action, Object data)
	{

	}

}
