/*
 * Pairs a target device id with one command object and tags it with the transport family picked by
 * the constructor overload used. get_CMD reads that tag to choose the typed getter, so the tag and
 * the stored command's class must agree.
 */
package com.ixrelor.ipcam.lib.control;

public class CMD_Head {
	/**
	 * CMDTYPE_NONE shares the value 0 with TYPE_TUTK, so the tag alone cannot tell them apart.
	 */
	public static final int CMDTYPE_NONE=0;
	public static final int TYPE_TUTK=0;
	public static final int TYPE_PPCS=1;
	public static final int TYPE_SkyNet=2;
	public static final int TYPE_JeilinWifi=3;
	
	private int cmd_Type=TYPE_TUTK;

	private String did="";
	private Base_CMD cmd=null;

	public CMD_Head(String did,TUTK_CMD cmd)
	{
		cmd_Type=TYPE_TUTK;
		this.did=did;
		this.cmd=cmd;
	}
	


	
	public CMD_Head(String did,Normal_CMD cmd)
	{
		this.did=did;
		this.cmd=cmd;
	} 
	
	public CMD_Head(String did,PPCS_CMD cmd)
	{
		cmd_Type=TYPE_PPCS;
		this.did=did;
		this.cmd=cmd;
	}
	
	
	public CMD_Head(String did,SkyNet_CMD cmd)
	{
		cmd_Type=TYPE_SkyNet;
		this.did=did;
		this.cmd=cmd;
	}
	
	public CMD_Head(String did,JeilinWifi_CMD cmd)
	{
		cmd_Type=TYPE_JeilinWifi;
		this.did=did;
		this.cmd=cmd;
	}
	
	public String getDid()
	{
		return did;
	}
	 
	public Normal_CMD getNormalCMD()
	{
		return ((Normal_CMD)cmd);
	}
	
	public Base_CMD get_CMD()
	{
		if(cmd_Type==TYPE_TUTK)
		{
			return getTutk_CMD();

		}else if(cmd_Type==TYPE_PPCS)
		{
			return getPPCS_CMD();
		
		}else if(cmd_Type==TYPE_SkyNet)
		{
			return getSkyNet_CMD();
			
		}else if(cmd_Type==TYPE_JeilinWifi)
		{
			return getJeilinWifi_CMD();
		}
		
		
		// Reached only when the tag holds none of the four family values.
		return null;
	}
	
	public TUTK_CMD getTutk_CMD()
	{
		return ((TUTK_CMD)cmd);
	}
	
	
	public PPCS_CMD getPPCS_CMD()
	{
		return ((PPCS_CMD)cmd);
	}
	
	public SkyNet_CMD getSkyNet_CMD()
	{
		return ((SkyNet_CMD)cmd);
	}
	
	
	public JeilinWifi_CMD getJeilinWifi_CMD()
	{
		return ((JeilinWifi_CMD)cmd);
	}

}
