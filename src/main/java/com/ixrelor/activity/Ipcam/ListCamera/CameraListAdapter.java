/*
 * Turns a shared list of CameraListData into ListView rows showing a thumbnail, a name, a
 * connection icon and two alternative groups of action buttons. getView inflates a row once and
 * caches its child views in a ViewHolder stored as the row's tag. On every call it re-tags each
 * clickable child with the row's CameraListData, so each listener finds its camera from the
 * clicked view. Icons come from IpCamManager's connect status plus the entry's gotResp and ledOn,
 * and the swiped flag picks which action group shows. A long horizontal drag flips swiped, and
 * record and setting taps start other activities with the camera's did.
 */
package com.ixrelor.activity.Ipcam.ListCamera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrelor.activity.Ipcam.Record.RecordList_Activity;
import com.ixrelor.activity.Ipcam.SettingCamera.SettingCamera_Activity;
import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.db.SettingDao;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LogManager;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.view.AsyncImageView.AsyncImageView;
import com.selnovo.totokan.R;

import java.util.ArrayList;
import java.util.Calendar;

public class CameraListAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Replaced in the constructor by the caller's list itself, not a copy, so changes the owner
	 * makes to that list show up here after notifyDataSetChanged.
	 */
	private ArrayList<CameraListData> cameraList = new ArrayList<CameraListData>();
	private LayoutInflater inflater = null;
	private ViewHolder holder = null;
	private IpCamManager ipCamManager = null;
	private View.OnClickListener connectClickListener = null;
	private View.OnClickListener deleteClickListener = null;
	private View.OnClickListener ledClickListener = null;
	private SettingDao settingDao = null;

	public CameraListAdapter(Context context, ArrayList<CameraListData> cameraList,
							 View.OnClickListener connectClickListener, View.OnClickListener ledClickListener, View.OnClickListener deleteClickListener){
		this.context = context;
		this.cameraList = cameraList;
		this.ipCamManager = IpCamManager.getInstance();
		this.inflater = LayoutInflater.from(context);
		this.connectClickListener = connectClickListener;
		this.ledClickListener = ledClickListener;
		this.deleteClickListener = deleteClickListener;
		// The context must be a Base_Activity; any other Context makes this cast throw
		// ClassCastException when the adapter is built.
		this.settingDao  = ((Base_Activity) this.context).getMainApp().getSettingDao();
	}

	@Override
	public int getCount() {
		return cameraList.size();
	}

	@Override
	public Object getItem(int position) {
		return cameraList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it names a row slot rather than a camera and shifts when
		// the list is reloaded or an entry is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Listeners are attached only when a row is first inflated. This still works for reused
		// rows because each listener reads its camera from the view's tag, which is refreshed
		// below on every call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate( R.layout.adapter_listcamera, null );

			holder.itemLayout = ( LinearLayout ) convertView.findViewById( R.id.linearLayout1 );
			holder.itemLayout.setOnTouchListener(touchListener);

			holder.thumbnailView = ( AsyncImageView ) convertView.findViewById( R.id.asynicimageview1 );
			holder.thumbnailView.setOnClickListener(connectClickListener);

			holder.statusView = ( View ) convertView.findViewById( R.id.view_status );

			holder.nameText = ( TextView ) convertView.findViewById( R.id.textView1 );

			holder.actionsLeft = convertView.findViewById( R.id.linearLayout_fun1);

			holder.ledView = ( View ) convertView.findViewById( R.id.view_led );
			holder.ledView.setVisibility(View.INVISIBLE);

			holder.recordView = ( View ) convertView.findViewById( R.id.view_record );
			holder.recordView.setOnClickListener(recordClickListener);

			holder.settingView = ( View ) convertView.findViewById( R.id.view_setting );
			holder.settingView.setOnClickListener(settingClickListener);

			holder.actionsRight = convertView.findViewById( R.id.linearLayout_fun2);

			holder.deleteView = ( View ) convertView.findViewById( R.id.view_del );
			holder.deleteView.setOnClickListener(deleteClickListener);

			// The row's own tag holds the holder, while the tags of its child views hold the
			// camera data.
			convertView.setTag( holder );
		} else {
			holder = ( ViewHolder ) convertView.getTag();
		}

		CameraListData cameraListData = cameraList.get( position );

		// Re-tagging on every call is needed because a recycled row may last have shown a
		// different camera; stale tags would send taps and drags to that camera.
		holder.itemLayout.setTag(cameraListData);
		holder.ledView.setTag(cameraListData);
		holder.recordView.setTag(cameraListData);
		holder.settingView.setTag(cameraListData);
		holder.deleteView.setTag(cameraListData);
		holder.thumbnailView.setTag(cameraListData);
		holder.thumbnailView.setDefaultImage(R.drawable.default_record);

		// The thumbnail comes from the SettingDao record's imagePath, sized 160 by 90
		// density-independent pixels; at a density of 2.0 that is 320 by 180 pixels. Without a
		// record, an empty path is passed with the same size.
		if( this.settingDao.find(cameraListData.did) != null ){
			holder.thumbnailView.loadImageWithSize(this.settingDao.find(cameraListData.did).imagePath, (int)(160*AppEnvironment.getScreenDensity()), (int)(90*AppEnvironment.getScreenDensity()), false);
		} else {
			holder.thumbnailView.loadImageWithSize("", (int)(160*AppEnvironment.getScreenDensity()), (int)(90*AppEnvironment.getScreenDensity()), false);
		}

		holder.nameText.setText( cameraListData.cameraInfo.name );

		// Both groups are set on every call because a recycled row keeps whatever visibility the
		// previous camera left; swiped false shows the left group, true the right one.
		if(cameraListData.swiped == false) {
			holder.actionsLeft.setVisibility(View.VISIBLE);
			holder.actionsRight.setVisibility(View.GONE);
		} else if(cameraListData.swiped == true){
			holder.actionsLeft.setVisibility(View.GONE);
			holder.actionsRight.setVisibility(View.VISIBLE);
		}
		

		//2: 已连接, 1: 连接中
		int connect_status = ipCamManager.getConnectStatus(cameraListData.did);
		LogManager.debug("resp", "cameraListData.gotResp:" + cameraListData.gotResp + " status:" + connect_status);
		// The connected look needs both the DEV_CONNECTED status and gotResp. A camera that is
		// connected but has not answered yet falls through to the last branch and shows the
		// not-connected icon, not the connecting one.
		if(connect_status == IpCamManager.DEV_CONNECTED && cameraListData.gotResp){
			holder.statusView.setBackgroundResource(R.drawable.icon_connect_yes);
			holder.recordView.setBackgroundResource(R.drawable.bg_orange_circle);
			if(cameraListData.ledOn == true){
				holder.ledView.setBackgroundResource(R.drawable.icon_led_on);
			} else {
				holder.ledView.setBackgroundResource(R.drawable.icon_led_off);
			}
			
		} else if( connect_status == IpCamManager.DEV_CONNECTING){
			holder.statusView.setBackgroundResource(R.drawable.icon_connect_connecting);
			holder.ledView.setBackgroundResource(R.drawable.icon_led_off);
			holder.recordView.setBackgroundResource(R.drawable.icon_recordlist_off);
		} else {
			holder.statusView.setBackgroundResource(R.drawable.icon_connect_no);
			holder.ledView.setBackgroundResource(R.drawable.icon_led_off);
			holder.recordView.setBackgroundResource(R.drawable.icon_recordlist_off);
		}

		return convertView;
	}

  /**
   * Tracks one row drag. ACTION_DOWN stores the start x, and each ACTION_MOVE more than 150 pixels
   * away sets swiped and swaps the two action groups at once, without notifyDataSetChanged.
   * Example: down at x 300, then a move to 140 is 160 to the left, so swiped becomes true and the
   * right group shows; moving on to 460 is 160 to the right of the start, so swiped goes back to
   * false. Returning true on ACTION_DOWN is what makes Android deliver the later move events here.
   */
  private View.OnTouchListener touchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
          switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
              case MotionEvent.ACTION_DOWN:
                  lastTouchTime = Calendar.getInstance();
                  touchStartX = motionEvent.getX();
                  touchMoved = false;
                  return true;
              case MotionEvent.ACTION_UP:
                  return true;
              case MotionEvent.ACTION_MOVE:
                  CameraListData cameraListData = null;
                  if((motionEvent.getX() - touchStartX) > 150) {
                      cameraListData = (CameraListData)view.getTag();
                      cameraListData.swiped = false;
                      touchMoved = true;
                  } else if((touchStartX - motionEvent.getX()) > 150){
                      cameraListData = (CameraListData)view.getTag();
                      cameraListData.swiped = true;
                      touchMoved = true;
                  }

                  // cameraListData stays null when the drag is 150 pixels or less either way, so
                  // short moves leave the row unchanged.
                  if (cameraListData!= null && cameraListData.swiped) {
                      // These ids are looked up under the touched view, so both action groups must
                      // lie inside linearLayout1 in the row layout.
                      view.findViewById(R.id.linearLayout_fun1).setVisibility(View.GONE);
                      view.findViewById(R.id.linearLayout_fun2).setVisibility(View.VISIBLE);
                  } else if(cameraListData!= null) {
                      view.findViewById(R.id.linearLayout_fun1).setVisibility(View.VISIBLE);
                      view.findViewById(R.id.linearLayout_fun2).setVisibility(View.GONE);
                  }
                  return true;
          }
          return false;
      }
  };

  private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
          try {
              CameraListData cameraListData = (CameraListData)view.getTag();
              cameraListData.swiped = !cameraListData.swiped;
              notifyDataSetChanged();
          } catch ( Exception e ) {

          }
          return true;
      }
  };
	private Calendar lastTouchTime = Calendar.getInstance();
	private float touchStartX = 0;
    private boolean touchMoved = false;
	private View.OnClickListener noopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};
	/**
	 * Opens the record list only when the camera is connected and has answered, the same rule that
	 * gives the record button its orange background in getView; otherwise the tap does nothing.
	 */
	private View.OnClickListener recordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CameraListData cameraListData = (CameraListData) view.getTag();
			int connect_status = ipCamManager.getConnectStatus(cameraListData.did);
            if(connect_status != IpCamManager.DEV_CONNECTED || !cameraListData.gotResp) {
                return;
            }

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString( "did", cameraListData.did );
			intent.putExtras( bundle );
			intent.setClass(CameraListAdapter.this.context, RecordList_Activity.class);
			CameraListAdapter.this.context.startActivity(intent);
		}
	};
	/**
	 * Unlike the record button, settings open whatever the connection state, passing the camera id
	 * as did.
	 */
	private View.OnClickListener settingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CameraListData cameraListData = (CameraListData) view.getTag();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString( "did", cameraListData.did );
			intent.putExtras( bundle );
			intent.setClass(CameraListAdapter.this.context, SettingCamera_Activity.class);
			CameraListAdapter.this.context.startActivity(intent);
		}
	};

	/**
	 * Caches the child views of one inflated row so getView need not look them up again; one
	 * instance lives in each row's tag.
	 */
	private class ViewHolder {
		LinearLayout itemLayout = null;
		AsyncImageView thumbnailView = null;
		View statusView = null;
		TextView nameText = null;
		LinearLayout actionsLeft = null;
		LinearLayout actionsRight = null;
		View ledView = null;
		View recordView = null;
		View settingView = null;
		View deleteView = null;
	}
}
