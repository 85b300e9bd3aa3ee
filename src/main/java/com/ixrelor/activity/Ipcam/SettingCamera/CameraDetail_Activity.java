/*
 * Shows a settings screen for one camera, picked by the "did" intent extra, and talks to it
 * through the shared IpCamManager with IO commands built in little-endian ByteBuffers. onCreate
 * loads the camera and setting records, builds the views and sends three queries. The replies
 * arrive in ipCamCallback.onCmdIn, which picks a branch by reply type and either colours the
 * matching option or fills the firmware text. Button listeners send set commands for video
 * quality, recording mode, reset and SD formatting, with reset and format behind a confirm dialog.
 * The camera's photo is taken or picked, resolved in onActivityResult and saved on the setting
 * record through onPhotoChanged.
 */
package com.ixrelor.activity.Ipcam.SettingCamera;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrelor.activity.main.Base_Activity;
import com.ixrelor.db.CameraDao;
import com.ixrelor.db.SettingDao;
import com.ixrelor.dialog.DialogListener;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.net.DeviceEntry;
import com.ixrelor.net.DeviceSettings;
import com.ixrelor.util.AppEnvironment;
import com.ixrelor.util.MediaUtils;
import com.selnovo.totokan.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CameraDetail_Activity extends Base_Activity
{
    /**
     * Device id from the "did" extra; it keys both DAO lookups and the snapshot file name, and
     * every command this screen sends goes to it.
     */
    private String deviceId = "";
    /**
     * Target file for a new photo, the files dir followed by the id and ".jpg"; after an album
     * pick onActivityResult replaces it with the picked image's own path.
     */
    private File snapshotFile = null;
    private CameraDao cameraDao = null;
    private SettingDao settingDao = null;
    /**
     * Camera record; if it is still null after onCreate's lookups, the screen closes before any
     * view is built.
     */
    private DeviceEntry deviceRecord = null;
    /**
     * Setting record for the same id; onPhotoChanged writes the new photo path through its did.
     */
    private DeviceSettings albumRecord = null;

    /**
     * Each section pairs a toggle, which shows or hides its LinearLayout, with option buttons
     * whose text colour marks the current choice.
     */
    private TextView imageToggle, albumButton, photoButton;
    private LinearLayout imageLayout;
    private TextView videoToggle, lowQualityButton, midQualityButton, highQualityButton;
    private LinearLayout videoLayout;
    private TextView recordToggle, recordOffButton, recordFullTimeButton, recordEvenButton;
    private LinearLayout recordLayout;
    private TextView formatButton, restButton, firmwareVersionView;


    // 解析传入的参数，初始化界面等
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any failure while reading the extras or the records is swallowed; the null check below
        // then decides whether the screen can go on.
        try
        {
            deviceId = getIntent().getExtras().getString("did");
            cameraDao = getMainApp().getCameraDao();
            deviceRecord = cameraDao.find(deviceId);
            settingDao = getMainApp().getSettingDao();
            albumRecord = settingDao.find(deviceId);
            // The path is joined by plain string concatenation, so no separator is added between
            // the files dir and the id here.
            snapshotFile = new File(AppEnvironment.getFileDir() + deviceId + ".jpg");
        }
        catch (Exception e)
        {
        }
        if (deviceRecord == null)
        {
            finish();
            return;
        }
        // The callback is set before the queries below go out so their replies reach this screen;
        // initViews also runs first, since the reply handlers write to the views.
        IpCamManager.getInstance().setIpCamInterFace(ipCamCallback);
        initViews();
        // The cached firmware text is overwritten at once by the placeholder below, which stays
        // until the 0x0513 reply replaces it.
        firmwareVersionView.setText(IpCamManager.getInstance().getDevInfo(deviceId).firmVersion);
        firmwareVersionView.setText("0.0.0.0");
        // 获取录像设定
        {
            // Queries the recording mode with an all-zero 8-byte payload under type 0x0311; the
            // 0x0311 branch of onCmdIn handles the answer.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            CMD_Head cmd = new CMD_Head(deviceId, new Normal_CMD(0x0311, buffer));
            IpCamManager.getInstance().sendIOCmd(cmd);
        }
        // 获取视频画质
        {
            // The quality comes back in the 803 (0x0323) reply.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The request type is written in decimal here while the reply type is matched in hex.
            CMD_Head cmd = new CMD_Head(deviceId, new Normal_CMD(802, buffer));
            IpCamManager.getInstance().sendIOCmd(cmd);
        }
        // 获取版本
        {
            // Queries the version strings with a 4-byte zero payload; the third string of the
            // reply lands in firmwareVersionView.
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            CMD_Head cmd = new CMD_Head(deviceId, new Normal_CMD(0x513, buffer));
            IpCamManager.getInstance().sendIOCmd(cmd);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set again here because onPause clears it, so the registration made in onCreate would not
        // survive a pause and resume.
        IpCamManager.getInstance().setIpCamInterFace(ipCamCallback);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared while paused, so camera replies are not delivered to this screen's callback
        // until onResume sets it again.
        IpCamManager.getInstance().setIpCamInterFace(null);
    }

    // 初始化界面
    private void initViews()
    {
        setTitleText(getString(R.string.detail_title));
        // Must run before any findViewById, because the views come from contentView once this layout
        // is set.
        setContentLayout(R.layout.activity_camera_detail);
        imageToggle = contentView.findViewById(R.id.textView_image);
        imageToggle.setOnClickListener(imageClickListener);
        imageLayout = contentView.findViewById(R.id.linearLayout_image);
        // The image section starts open; the video and record sections below start closed.
        imageLayout.setVisibility(View.VISIBLE);
        albumButton = contentView.findViewById(R.id.textView_album);
        albumButton.setOnClickListener(imageClickListener);
        photoButton = contentView.findViewById(R.id.textView_photo);
        photoButton.setOnClickListener(imageClickListener);
        videoToggle = contentView.findViewById(R.id.textView_video);
        videoToggle.setOnClickListener(videoClickListener);
        videoLayout = contentView.findViewById(R.id.linearLayout_video);
        videoLayout.setVisibility(View.GONE);
        lowQualityButton = contentView.findViewById(R.id.textView_low);
        lowQualityButton.setOnClickListener(videoClickListener);
        midQualityButton = contentView.findViewById(R.id.textView_mid);
        midQualityButton.setOnClickListener(videoClickListener);
        highQualityButton = contentView.findViewById(R.id.textView_high);
        highQualityButton.setOnClickListener(videoClickListener);
        recordToggle = contentView.findViewById(R.id.textView_record);
        recordToggle.setOnClickListener(recordClickListener);
        recordLayout = contentView.findViewById(R.id.linearLayout_record);
        recordLayout.setVisibility(View.GONE);
        recordOffButton = contentView.findViewById(R.id.textView_record_off);
        recordOffButton.setOnClickListener(recordClickListener);
        recordFullTimeButton = contentView.findViewById(R.id.textView_record_fulltime);
        recordFullTimeButton.setOnClickListener(recordClickListener);
        recordEvenButton = contentView.findViewById(R.id.textView_record_even);
        recordEvenButton.setOnClickListener(recordClickListener);
        restButton = contentView.findViewById(R.id.textView_rest);
        restButton.setOnClickListener(resetClickListener);
        formatButton = contentView.findViewById(R.id.textView_formatsd);
        formatButton.setOnClickListener(formatClickListener);
        // Text target only, with no listener; its value comes from onCmdIn's 0x0513 branch.
        firmwareVersionView = contentView.findViewById(R.id.textView_firmver);
    }

    // 图像单机项
    private View.OnClickListener imageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // One listener serves the toggle and both photo buttons, so the branch is picked by
            // comparing view ids.
            int vid = v.getId();
            if (vid == imageToggle.getId())
            {
                if (imageLayout.getVisibility() == View.VISIBLE)
                {
                    imageLayout.setVisibility(View.GONE);
                }
                else
                {
                    imageLayout.setVisibility(View.VISIBLE);
                }
            }
            else if (vid == albumButton.getId())
            {
                // Both photo actions hand snapshotFile to MediaUtils; the outcome comes back
                // through onActivityResult.
                MediaUtils.pickFromAlbum(context, snapshotFile);
            }
            else if (vid == photoButton.getId())
            {
                MediaUtils.takePhoto(context, snapshotFile);
            }
        }
    };

    // 视频画质点击
    private View.OnClickListener videoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int vid = v.getId();
            if (vid == videoToggle.getId())
            {
                if (videoLayout.getVisibility() == View.VISIBLE)
                {
                    videoLayout.setVisibility(View.GONE);
                }
                else
                {
                    videoLayout.setVisibility(View.VISIBLE);
                }
            }
            else if (vid == lowQualityButton.getId())
            {
                // The colour changes at once on click, before the camera answers; the 0x0323
                // branch of onCmdIn marks the quality in red, not orange_word, when it recolours
                // these buttons.
                resetQualityColors();
                lowQualityButton.setTextColor(getResources().getColor(R.color.orange_word));
                sendQuality(0);
            }
            else if (vid == midQualityButton.getId())
            {
                resetQualityColors();
                midQualityButton.setTextColor(getResources().getColor(R.color.orange_word));
                sendQuality(1);
            }
            else if (vid == highQualityButton.getId())
            {
                resetQualityColors();
                highQualityButton.setTextColor(getResources().getColor(R.color.orange_word));
                sendQuality(2);
            }
        }
    };

    // Sets the video quality as the resolution screen does: IO 800, int 0, then 0 low, 1 mid, 2 high
    private void sendQuality(int quality)
    {
        // Payload layout in 8 bytes: an int 0 in bytes 0 to 3, the quality in byte 4 and zeros
        // after, so high gives 00 00 00 00 02 00 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0);
        // The cast keeps only the low byte; the three callers pass 0, 1 or 2.
        buffer.put((byte) quality);
        IpCamManager.getInstance().sendIOCmd(new CMD_Head(deviceId, new Normal_CMD(800, buffer)));
    }

    // 视频画质颜色恢复
    private void resetQualityColors()
    {
        lowQualityButton.setTextColor(Color.BLACK);
        midQualityButton.setTextColor(Color.BLACK);
        highQualityButton.setTextColor(Color.BLACK);
    }

    private View.OnClickListener recordClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Same id-matching scheme as the quality listener: the toggle opens or closes the
            // section and each mode button sends type 0x0310.
            int vid = v.getId();
            if (vid == recordToggle.getId())
            {
                if (recordLayout.getVisibility() == View.VISIBLE)
                {
                    recordLayout.setVisibility(View.GONE);
                }
                else
                {
                    recordLayout.setVisibility(View.VISIBLE);
                }
            }
            else if (vid == recordOffButton.getId())
            {
                // 设置录像计划，字节5，录像模式，0关闭，1全天，2按照录像计划
                ByteBuffer buffer = ByteBuffer.allocate(8);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Absolute put writes byte 5 without moving the position, so the other seven bytes
                // stay zero.
                buffer.put(5, (byte) 0);
                CMD_Head head = new CMD_Head(deviceId, new Normal_CMD(0x0310, buffer));
                IpCamManager.getInstance().sendIOCmd(head);
                // The new mode is shown as chosen without waiting for the camera to confirm it.
                resetRecordColors();
                recordOffButton.setTextColor(getResources().getColor(R.color.orange_word));
            }
            else if (vid == recordFullTimeButton.getId())
            {
                // 设置录像计划，字节5，录像模式，0关闭，1全天，2按照录像计划
                ByteBuffer buffer = ByteBuffer.allocate(8);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.put(5, (byte) 1);
                CMD_Head head = new CMD_Head(deviceId, new Normal_CMD(0x0310, buffer));
                IpCamManager.getInstance().sendIOCmd(head);
                resetRecordColors();
                recordFullTimeButton.setTextColor(getResources().getColor(R.color.orange_word));
            }
            else if (vid == recordEvenButton.getId())
            {
                // 设置录像计划，字节5，录像模式，0关闭，1全天，2按照录像计划
                ByteBuffer buffer = ByteBuffer.allocate(8);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.put(5, (byte) 2);
                CMD_Head head = new CMD_Head(deviceId, new Normal_CMD(0x0310, buffer));
                IpCamManager.getInstance().sendIOCmd(head);
                resetRecordColors();
                // This button is marked with green_select here, while the 0x0311 reply marks the
                // same mode with orange_word.
                recordEvenButton.setTextColor(getResources().getColor(R.color.green_select));
            }
        }
    };

    // 录像计划颜色恢复
    private void resetRecordColors()
    {
        // Record buttons return to gray_word, whereas the quality buttons return to black.
        recordOffButton.setTextColor(getResources().getColor(R.color.gray_word));
        recordFullTimeButton.setTextColor(getResources().getColor(R.color.gray_word));
        recordEvenButton.setTextColor(getResources().getColor(R.color.gray_word));
    }

    // 初始化相机
    private View.OnClickListener resetClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Only result 0 from the confirm dialog sends anything; any other result leaves the
            // camera untouched.
            showConfirmDialog(getString(R.string.dia_notice), getString(R.string.dia_cameradetail_reset), getString(R.string.dia_cancel), getString(R.string.dia_ok), new DialogListener()
            {
                @Override
                public void onResult(int result, Object args)
                {
                    if (result == 0)
                    {
                        // 初始化
                        ByteBuffer buffer = ByteBuffer.allocate(4);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        // The payload is the 16-bit subcommand 0x00F0 in little-endian, bytes F0
                        // 00 00 00; the format listener sends 0x00F1 under the same type 0x0515.
                        buffer.putShort((short) 0x00F0);
                        CMD_Head cmd = new CMD_Head(deviceId, new Normal_CMD(0x0515, buffer));
                        IpCamManager.getInstance().sendIOCmd(cmd);
                        // 延时
                        try
                        {
                            // Waits two seconds on the thread that delivered the dialog result,
                            // then leaves for the camera list without reading any reply.
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        onResetComplete();
                    }
                }
            }, null);
        }
    };

    // 格式化SD卡状态
    private int sdStatus = -1;

    // 格式化
    private View.OnClickListener formatClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showConfirmDialog(getString(R.string.dia_notice), getString(R.string.dia_cameradetail_formatsd), getString(R.string.dia_cancel), getString(R.string.dia_ok), new DialogListener()
            {
                @Override
                public void onResult(int result, Object args)
                {
                    if (result == 0)
                    {
                        // The loading dialog stays up for the whole 30-second wait below, whatever
                        // the camera answers in between.
                        showLoadingDialog("", "");
                        // Cleared before each format so an answer left from an earlier format is
                        // not read as this one's.
                        sdStatus = -1;
                        // 格式化
                        ByteBuffer buffer = ByteBuffer.allocate(4);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        buffer.putShort((short) 0x00F1);
                        CMD_Head cmd = new CMD_Head(deviceId, new Normal_CMD(0x0515, buffer));
                        IpCamManager.getInstance().sendIOCmd(cmd);
                        // 获取SD卡状态
                        uiHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refreshSdStatus();
                                if (sdStatus == 0)
                                {
                                    // 成功
                                    showToast(getResources().getString(R.string.format_msg0));
                                }
                            }
                        }, 30000);
                    }
                }
            }, null);
        }
    };

    /**
     * The camera restarts after a reset, so the app goes back to the list, where it reconnects.
     */
    private void onResetComplete()
    {
        backToCameraList();
    }

    /**
     * The format's wait is over: the loading dialog goes, and sdStatus holds the camera's answer.
     */
    private void refreshSdStatus()
    {
        hideLoadingDialog();
    }

    // UI线程
    Handler uiHandler = new Handler();

    // 相机回调
    private IpCamInterFace ipCamCallback = new IpCamInterFace()
    {
        // Copies len bytes from pos and cuts at the first zero byte, so bytes 31 2E 30 00 give
        // "1.0". A buffer shorter than pos plus len throws, and onCmdIn's catch swallows that.
        private String readString(ByteBuffer buffer, int pos, int len)
        {
            if (buffer == null || len <= 0 || pos < 0)
            {
                return null;
            }
            else
            {
                byte[] array = new byte[len];
                buffer.position(pos);
                buffer.get(array);
                int strlen = 0;
                for (; strlen < array.length; ++strlen)
                {
                    if (array[strlen] == 0)
                    {
                        break;
                    }
                }
                // Decodes with the platform default charset.
                return new String(array, 0, strlen);
            }
        }

        @Override
        public void onActionFinish(String strDevID, String strMethod, Object objResult)
        {
        }

        @Override
        public void onCmdIn(P2p_Action_Response ret_CmdIn)
        {
            // Any exception in a branch, such as a reply shorter than the bytes read, is
            // swallowed, so a malformed reply changes at most the views already touched.
            try
            {
                // Only the first entry of ioCtrlType picks the branch; reply types not listed
                // below are ignored.
                if (ret_CmdIn.ret_CmdIn.ioCtrlType[0] == 0x0323)
                {
                    // 接收到视频画质
                    lowQualityButton.setTextColor(Color.BLACK);
                    midQualityButton.setTextColor(Color.BLACK);
                    highQualityButton.setTextColor(Color.BLACK);
                    ByteBuffer buffer = ByteBuffer.wrap(ret_CmdIn.ret_CmdIn.data);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Skips the leading int; byte 4 holds the quality, the same layout sendQuality
                    // writes.
                    buffer.getInt();
                    // get returns a signed byte; a value other than 0, 1 or 2 leaves all three
                    // buttons black.
                    int quality = buffer.get();
                    switch (quality)
                    {
                        case 0:
                        {
                            lowQualityButton.setTextColor(Color.RED);
                            break;
                        }
                        case 1:
                        {
                            midQualityButton.setTextColor(Color.RED);
                            break;
                        }
                        case 2:
                        {
                            highQualityButton.setTextColor(Color.RED);
                            break;
                        }
                    }
                }
                else if (ret_CmdIn.ret_CmdIn.ioCtrlType[0] == 0x0513)
                {
                    // 接收到版本
                    ByteBuffer buffer = ByteBuffer.wrap(ret_CmdIn.ret_CmdIn.data);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // The first two 16-byte fields are read and dropped; the firmware string is
                    // the third, bytes 32 to 47.
                    readString(buffer, 0, 16);
                    readString(buffer, 16, 16);
                    String firmwareVersion = readString(buffer, 32, 16);
                    firmwareVersionView.setText(firmwareVersion);
                }
                else if (ret_CmdIn.ret_CmdIn.ioCtrlType[0] == 0x0311)
                {
                    // 获取录像设定
                    ByteBuffer buffer = ByteBuffer.wrap(ret_CmdIn.ret_CmdIn.data);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // The reply has the set command's layout, the mode at byte 5: 0 off, 1 full
                    // day and 2 by schedule; any other value leaves all three grey.
                    byte record_mode = buffer.get(5);
                    resetRecordColors();
                    switch (record_mode)
                    {
                        case 0:
                            recordOffButton.setTextColor(getResources().getColor(R.color.orange_word));
                            break;
                        case 1:
                            recordFullTimeButton.setTextColor(getResources().getColor(R.color.orange_word));
                            break;
                        case 2:
                            recordEvenButton.setTextColor(getResources().getColor(R.color.orange_word));
                            break;
                    }
                }
                else if (ret_CmdIn.ret_CmdIn.ioCtrlType[0] == 0x0515)
                {
                    // 接收到SD卡状态
                    ByteBuffer buffer = ByteBuffer.wrap(ret_CmdIn.ret_CmdIn.data);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // The reply starts with the 16-bit subcommand; only 0xF1, the one the format
                    // sends, is handled, so a reply carrying the reset's 0x00F0 changes nothing.
                    short command = buffer.getShort();
                    if (command == 0xF1)
                    {
                        String info = "";
                        // The status byte is signed: 0 is silent here and toasted by the delayed
                        // check, -1 and -2 have their own messages, and any other value gets the
                        // generic one.
                        byte st = buffer.get();
                        sdStatus = st;
                        switch (st)
                        {
                            case 0:
                                info = getResources().getString(R.string.format_msg0);
                                break;
                            case -1:
                                info = getResources().getString(R.string.format_msg1);
                                showToast(info);
                                break;
                            case -2:
                                info = getResources().getString(R.string.format_msg2);
                                showToast(info);
                                break;
                            default:
                                info = getResources().getString(R.string.format_msg3);
                                showToast(info);
                                break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        public void onConnect(P2p_Action_Response ret_Connect)
        {
        }

        @Override
        public void onCmdOut(P2p_Action_Response ret_Transmit)
        {
        }

        @Override
        public void onVideo(P2p_Action_Response ret_Video)
        {
        }

        @Override
        public void onLanSearch(ArrayList<LanSearchData> ret_LanSearch)
        {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 200 carries an image Uri that must be turned into a file path; request 100 takes
        // the image to be already in snapshotFile.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK)
        {
            final Uri uri = data.getData();
            if (uri != null)
            {
                final String[] pojo = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;
                // From API 20 up the Uri is read as a documents Uri: an id such as "image:42"
                // selects row 42 of the external images table. If the id has no colon or the Uri
                // is not a document, the exception sends the query to the Uri itself.
                if (Build.VERSION.SDK_INT > 19)
                {
                    try
                    {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        // Split at colon, use second item in the array.
                        String id = documentId.split(":")[1];
                        cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pojo, MediaStore.Images.Media._ID + "=?",
                                new String[]{id}, null);
                    }
                    catch (Exception e)
                    {
                        cursor = getContentResolver().query(uri, pojo, null, null, null);
                    }
                }
                else
                {
                    cursor = getContentResolver().query(uri, pojo, null, null, null);
                }
                String strImagePath = null;
                // If the cursor is null or empty, the exception is swallowed, the cursor is still
                // closed and, with no path, the photo stays as it was.
                try
                {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    // The DATA column gives the image's file path on the device.
                    strImagePath = cursor.getString(columnIndex).toString();
                }
                catch (Exception ex)
                {
                }
                finally
                {
                    if (cursor != null) cursor.close();
                }
                if (strImagePath == null) return;
                // From here snapshotFile points at the picked image rather than the file built in
                // onCreate, so a later takePhoto also writes there.
                snapshotFile = new File(strImagePath);
                // 刷新照片
                onPhotoChanged(snapshotFile.getPath());
            }
            return;
        }
        else if (requestCode == 100 && resultCode == Activity.RESULT_OK)
        {
            // 刷新照片
            onPhotoChanged(snapshotFile.getPath());
            return;
        }
        else
        {
            // Any other request code, or a result other than RESULT_OK, goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPhotoChanged(String photoPath)
    {
        // The base class handles the path first; then it is saved and a fixed English toast
        // confirms the change.
        super.onPhotoChanged(photoPath);
        // The path is stored on the setting record of the camera albumRecord.did names.
        settingDao.updateImg(albumRecord.did, photoPath);
        showToast("Camera Photo update");
    }
}
