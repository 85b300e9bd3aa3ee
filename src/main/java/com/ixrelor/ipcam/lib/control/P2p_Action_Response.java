package com.ixrelor.ipcam.lib.control;

/**
 * What a P2P action posts to IpCamManager's handler, with action_Type as the message's what.
 */
public class P2p_Action_Response {

	public int action_Type = IpCamManager.Action_No;
	public String did = "";
	/** One of IpCamManager.DEV_DISCONNECT .. DEV_INVALID_PWD for Action_Connect. */
	public int ret_Connect = 0;
	/** The command type of an Action_CmdOut. */
	public int ioType = 0;
	/** Whether an Action_CmdOut was sent. */
	public boolean result = false;
	/** The reply of an Action_CmdIn. */
	public Ret_Cmd ret_CmdIn = null;
	public Object data = null;

	public P2p_Action_Response(int actionType, String did, int connectState, int ioType, boolean result,
			Ret_Cmd retCmdIn, Object data) {
		this.action_Type = actionType;
		this.did = did;
		this.ret_Connect = connectState;
		this.ioType = ioType;
		this.result = result;
		this.ret_CmdIn = retCmdIn;
		this.data = data;
	}
}
