/*
 * Serializable holder for one session's raw data bytes, type, initiator and service start ID,
 * which setSessionInfo fills together and the getters read back.
 */
package com.qualcomm.qti.qdma.app;

import java.io.Serializable;

public class SessionInfo implements Serializable{

	/**
	 * Hash of a fixed string, so the value stays the same across builds while that string is
	 * unchanged.
	 */
	public static final long serialVersionUID = "*$0com.qualcomm.qti.qdma.app.SessionInfo0$*".hashCode();
	private int sessionType = 0;
	private int sessionInitiator = 0;
	private byte [] data = null;
	private int serviceStartID = -1;
	
	public SessionInfo()
	{
		super();
		sessionType = 0;
		serviceStartID = -1;
		data = null;
		sessionInitiator = 0;
	}
	
	
	public void setSessionInfo(byte [] data, int sessionType, int serviceStartID, int sessionInitiator) throws ApplicationException
	{
		this.data = data;
		this.sessionType = sessionType;
		this.serviceStartID = serviceStartID;
		this.sessionInitiator = sessionInitiator;
	}
	
	public byte [] getData(){
		return data;
	}
	

	public int getSessionType(){
		return sessionType;
	}
	
	public int getSessionInitiator(){
		return sessionInitiator;
	}
	
	public int getServiceStartID(){
		return serviceStartID;
	}
	
}
