/*
 * Shows a list of camera events, one adapter_eventlist row per event, with the event's type, local
 * time and status as text. The list passed to the constructor is kept by reference, so the caller
 * changes it in place and calls notifyDataSetChanged to refresh the rows.
 */
package com.ixrelor.activity.Ipcam.CameraEvent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.CameraEvent_Data;
import com.selnovo.totokan.R;

import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter
{
	private Context context = null;
	private ArrayList<CameraEvent_Data> events = new ArrayList<>();
	private LayoutInflater inflater = null;
	private EventViewHolder holder = null;

	public EventListAdapter(Context context, ArrayList<CameraEvent_Data> records)
	{
		this.context = context;
		// The list is not copied, so later changes to records show up here.
		this.events = records;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount()
	{
		return events.size();
	}

	@Override
	public Object getItem(int position)
	{
		return events.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		// Row views are recycled, and each holder is stored in its view's tag so the three
		// TextViews are looked up only once per row.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.adapter_eventlist, null);
			holder = new EventViewHolder();
			holder.typeText = convertView.findViewById(R.id.textView1);
			holder.timeText = convertView.findViewById(R.id.textView2);
			holder.statusText = convertView.findViewById(R.id.textView3);
			convertView.setTag(holder);
		}
		else
		{
			holder = (EventViewHolder) convertView.getTag();
		}
		
		CameraEvent_Data ce = events.get(position);
		// Joining with an empty string turns the value into text, so a numeric field is never
		// passed to setText as a resource id.
		holder.typeText.setText("" + ce.eventType);
		holder.timeText.setText("" + ce.eventTime.getLocalTime());
		holder.statusText.setText("" + ce.eventStatus);

		return convertView;
	}

	private class EventViewHolder
	{
		public TextView typeText;
		public TextView timeText;
		public TextView statusText;
	}

}
