/*
 * Holds the shared state for one daemon's pool: its status, the master request slot with its
 * Accept and User-Agent values, a first-in-first-out queue of pending URLs for slaves, the indices
 * of live slave connections and the master's ConnectionParams. Browser handlers write the slot and
 * the queue, and ConnectionPoolHandler reads and clears them.
 */
package localproxy2;

import java.util.ArrayList;

public class ConnectionPoolParams {

	private String daemonIP;
	private int daemonPort;
	private int connectionPoolStatus;
	private String masterConnectionStatus;
	private ArrayList<Integer> liveConnBucket;
	private String currentMasterRequest;
	private ArrayList<String> pendingRequests;
	private String accept;
	private String userAgent;
	private ConnectionParams masterConnParams;

	public ConnectionPoolParams(String ipAddress, int port){
		this.daemonIP=ipAddress;
		this.daemonPort=port;
		// Stays -1 until ConnectionPoolHandler has tried the master and slaves.
		this.connectionPoolStatus=-1;
		this.currentMasterRequest=null;
		this.accept=null;
		this.userAgent=null;
		this.masterConnectionStatus=null;
		pendingRequests = new ArrayList<String>();
		liveConnBucket = new ArrayList<Integer>();
		// The master connection targets the same daemon address and port as the slaves.
		masterConnParams=new ConnectionParams(ipAddress, port);
	}

	public String getDaemonIP() {
		return daemonIP;
	}

	public int getDaemonPort() {
		return daemonPort;
	}



	//1 means alive
	//0 means not alive
	//-1 means not initialized
	public synchronized int getConnectionPoolStatus() {
		return connectionPoolStatus;
	}

	public synchronized void setConnectionPoolStatus(int connectionPoolStatus) {
		this.connectionPoolStatus = connectionPoolStatus;
	}

	//"BUSY" means busy
	//"IDLE" means available
	public synchronized String getMasterConnectionStatus() {
		return masterConnectionStatus;
	}

	public synchronized void setMasterConnectionStatus(String status) {
		this.masterConnectionStatus = status;
	}

	/**
	 * Test and set under the lock, so of two racing callers only the first gets true, and the
	 * second keeps getting false until resetMasterRequest. Before the status is first set to IDLE,
	 * the null status makes this throw NullPointerException.
	 */
	public synchronized boolean setCurrentMasterRequest(String currentMasterRequest, String accept, String userAgent) {
		if(! masterConnectionStatus.equals("BUSY")){
			masterConnectionStatus="BUSY";
			this.currentMasterRequest = currentMasterRequest;
			this.accept=accept;
			this.userAgent=userAgent;
			return true;
		}else
			return false;
	}

	public synchronized String getCurrentMasterRequest() {
		return currentMasterRequest;
	}
	
	public synchronized String getAccept() {
		return accept;
	}

	public synchronized String getUserAgent() {
		return userAgent;
	}

	/**
	 * Accept and User-Agent are kept, so later pending URLs still send them.
	 */
	public synchronized void resetMasterRequest(){
		masterConnectionStatus="IDLE";
		currentMasterRequest=null;
	}

	public synchronized void addPendingRequests(String pendingRequest) {
		pendingRequests.add(pendingRequest);
	}

	/**
	 * Peeks at the head without removing it; removePendingRequest takes it off once a slave has
	 * accepted it, and an empty queue yields null.
	 */
	public synchronized String getPendingRequest() {
		String request=null;
		if(pendingRequests.size() > 0){
			request=pendingRequests.get(0);
		}
		return request;
	}

	public synchronized void removePendingRequest(){
		if(pendingRequests.size() > 0){
			pendingRequests.remove(0);
		}
	}

	public ArrayList<Integer> getLiveConnBucket() {
		return liveConnBucket;
	}

	public ConnectionParams getMasterConnParams() {
		return masterConnParams;
	}

}
