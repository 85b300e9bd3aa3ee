package com.ixrelor.ipcam.lib.control;

/**
 * The payload of an Action_ETC message: a finished action of a camera and its result.
 */
public class P2p_Action_ETC {

	public String did = "";
	public String action = "";
	public Object object = null;

	public P2p_Action_ETC(String did, String action, Object object) {
		this.did = did;
		this.action = action;
		this.object = object;
	}
}
