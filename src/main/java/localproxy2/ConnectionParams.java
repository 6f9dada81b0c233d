/*
 * Holds the per-connection state shared between one ConnectionHandler thread and the threads that
 * give it work. isNodeAlive is -1 until the connect attempt resolves, then 1 or 0.
 * setCurrentRequest clears both the served and read flags; the handler sets the read flag after
 * sending and the served flag after storing the reply, so both true means idle. ipAddress, port
 * and distance have unsynchronized accessors, and the other fields are guarded by this object's
 * lock.
 */
package localproxy2;

public class ConnectionParams {

	private String ipAddress;
	private int port;
	private int isNodeAlive;
	private String currentRequest;
	private String accept;
	private String userAgent;
	private boolean requestServed;
	private boolean hasReadCurrentRequest;
	private long distance;
	
	public ConnectionParams(String ipAddress, int port){
		this.ipAddress=ipAddress;
		this.port=port;
		this.isNodeAlive=-1;
		this.currentRequest=null;
		this.accept=null;
		this.userAgent=null;
		// A new connection starts as served and read, so it counts as idle and no request is sent
		// until setCurrentRequest is called.
		this.requestServed=true;
		this.hasReadCurrentRequest=true;
		// -1 means not measured; checkStaticMapping skips any distance that is not above 0.
		distance=-1;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public synchronized int getIsNodeAlive() {
		return isNodeAlive;
	}

	public synchronized void setIsNodeAlive(int isNodeAlive) {
		this.isNodeAlive = isNodeAlive;
	}

	public synchronized String getCurrentRequest() {
		return currentRequest;
	}

	public synchronized void setCurrentRequest(String currentRequest, String accept, String userAgent) {
		this.currentRequest = currentRequest;
		this.accept=accept;
		this.userAgent=userAgent;
		this.requestServed=false;
		this.hasReadCurrentRequest=false;
	}

	public synchronized boolean isCurrentRequestRead() {
	    return hasReadCurrentRequest;
	}
	
	public synchronized void setCurrentRequestRead() {
        this.hasReadCurrentRequest=true;
    }

    public synchronized boolean isRequestServed() {
		return requestServed;
	}

	public synchronized void setRequestServed(boolean requestServed) {
		this.requestServed = requestServed;
	}

	public synchronized String getAccept() {
		return accept;
	}

	public synchronized String getUserAgent() {
		return userAgent;
	}

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

}
