/*
 * Implementers receive most outcomes wrapped in P2p_Action_Response; LAN search delivers a list
 * instead, and onActionFinish passes the device id, action name and an untyped result.
 */
package com.ixrelor.ipcam.lib.control;

import java.util.ArrayList;

/**
 * 
 * @className: 			IpCamInterFace
 * @description: 		摄像头通讯回调接口(与摄像头交互的结果:登录、发送命令、接收命令、视频数据)
 */
public interface IpCamInterFace {
	void onLanSearch(ArrayList<LanSearchData> data);

	void onConnect(P2p_Action_Response action_response);

	void onCmdOut(P2p_Action_Response action_response);

	void onCmdIn(P2p_Action_Response action_response);

	void onVideo(P2p_Action_Response action_response);

	void onActionFinish(String did, String action, Object object);
}
