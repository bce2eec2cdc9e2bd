/*
 * Serializable record of one transfer: its tag, client ID, request type, connection type, sender,
 * correlator, size and start time, plus a result code. setResCode and setCombineResult both mark
 * the response as received, which checkedResponse then reports. The second constructor also sets a
 * size, while the first leaves it at 0.
 */
package com.qualcomm.qti.qdma.transfer;

import java.io.Serializable;

public class QDMATransferResponse implements Serializable{
	private int resultCode = 0;
	/**
	 * Becomes true once a result is stored through setResCode or setCombineResult, or when the
	 * constructor is given true.
	 */
	private boolean getResponsed = false;
	private String tagName;
	private String combineResult;
	private String correlator;
	private String clientId;
	private int requestType;
	private int requestSender;
	private int connType;
	private long size = 0;
	private Long starttime = 0L;

	public QDMATransferResponse(String tagname, String clinetid, int reqtype, 
			int conntype, int reqsender, int rescode, boolean getresponses, String correl){
		tagName = tagname;
		resultCode = rescode;
		getResponsed = getresponses;
		correlator = correl;
		clientId = clinetid;
		requestType = reqtype;
		requestSender = reqsender;
		connType = conntype;
	}
	
	public QDMATransferResponse(String tagname, String clinetid, int reqtype, 
			int conntype, int reqsender, int rescode, boolean getresponses, String correl, long size){
		tagName = tagname;
		resultCode = rescode;
		getResponsed = getresponses;
		correlator = correl;
		clientId = clinetid;
		requestType = reqtype;
		requestSender = reqsender;
		connType = conntype;
		this.size = size;
	}
	public String getTagname(){
		return tagName;
	}
	public Long getSize (){
		return size;
	}
	public String getClientid(){
		return clientId;
	}
	public boolean checkedResponse(){
		return getResponsed;
	}
	public int getResCode () {
		return resultCode;
	}
	/**
	 * Needs a tag name that was non-null at construction; the comparison is exact.
	 */
	public boolean existTag(String tag){
		return tagName.equals(tag);
	}
	public void setResCode (int res) {
		resultCode = res;
		getResponsed = true;
	}
	/**
	 * Stores "tag:code"; for example, tag "dl1" and code 4042220 give "dl1:4042220".
	 */
	public void setCombineResult (String tag, int rescode){
		combineResult = tag + ":" + rescode;
		getResponsed = true;
	}
	public void setStartTime (Long time){
		starttime = time;
	}
	public Long getStartTime (){
		return starttime;
	}
	public String getCombineResult (){
		return combineResult;
	}
	
	public int getReqType (){
		return requestType;
	}
	
	public int getConnType (){
		return connType;
	}
	public int getReqSender (){
		return requestSender;
	}
	public String getCorrelator () {
		return correlator;
	}
}
