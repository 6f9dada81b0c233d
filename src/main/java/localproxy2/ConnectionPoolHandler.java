/*
 * Starts the master ConnectionHandler and waits for its connect result, then does the same for
 * three slave handlers. It sets pool status 1 only if the master and at least one slave connected;
 * otherwise it sets 0 and the thread ends. After that it loops forever, and each time the master
 * is idle, it first drains the pending queue, giving each URL to the first idle live slave. It
 * then copies any claimed master request into the master params and frees the pool's master slot
 * once the master has sent it. Browser handlers feed this loop through ConnectionPoolParams.
 */
package localproxy2;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

//manages a master connection and a pool of slave connections to one daemon
public class ConnectionPoolHandler implements Runnable{

	private ConnectionHandler masterConnection;
	private ConnectionParams masterConnParams;
	private ConnectionHandler[] connectionPool;
	private ConnectionParams[] connParams;
	private ConcurrentHashMap<String,byte[]> dataCache;
	private ConnectionPoolParams poolParams;

	public ConnectionPoolHandler(ConnectionPoolParams poolParams, ConcurrentHashMap<String,byte[]> dataCache){
		this.poolParams=poolParams;
		this.dataCache=dataCache;
	}

	public void run(){
		int masterStatus=connectMaster();
		//if master connection is not live then pool is not alive
		if(masterStatus == 0){
			poolParams.setConnectionPoolStatus(0);
			return;
		}else{
			// Must happen before status 1 is published, since browser handlers use only pools with
			// status 1 and setCurrentMasterRequest calls equals on this value.
			poolParams.setMasterConnectionStatus("IDLE");

			//if at least 1 slave is alive then pool is alive
			int successCounter=connectSlaves();
			if(successCounter != 0){
				poolParams.setConnectionPoolStatus(1);
			}else{
				poolParams.setConnectionPoolStatus(0);
				return;
			}
		}



		//the await_queue starts here
		while(true){
			if(masterConnParams.isRequestServed()){
				// While every live slave is busy, this retries every 2 ms and holds the whole
				// loop, so master requests wait too.
				while(poolParams.getPendingRequest() != null){
					boolean foundIdleConnection=false;
					while(! foundIdleConnection){
						Iterator<Integer> itr=poolParams.getLiveConnBucket().iterator();
						while(itr.hasNext()){
							int index=itr.next();
							if(connParams[index].isRequestServed()){
								// The Accept and User-Agent values are the pool's stored
								// master-request values, because pending URLs are queued without
								// headers.
								connParams[index].setCurrentRequest(poolParams.getPendingRequest(), poolParams.getAccept(),poolParams.getUserAgent());
								poolParams.removePendingRequest();
								foundIdleConnection=true;
								break;
							}
						}
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
						}
					}
				}

				//short pause before handing the next request to the master connection
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
				if(poolParams.getCurrentMasterRequest() != null){
					masterConnParams.setCurrentRequest(poolParams.getCurrentMasterRequest(), poolParams.getAccept(), poolParams.getUserAgent());
					// Frees the slot only after the master handler has flushed the request, so the
					// next claimant cannot overwrite it first.
					while(! masterConnParams.isCurrentRequestRead()){
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
						}
					}
					poolParams.resetMasterRequest();
				}
			}else{
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
			}
		}
	}



	private int connectMaster(){
		masterConnParams=poolParams.getMasterConnParams();
		masterConnection=new ConnectionHandler(masterConnParams,dataCache);
		Thread masterThread=new Thread(masterConnection);
		masterThread.start();
		// -1 means the handler has not yet finished its connect attempt.
		while(masterConnParams.getIsNodeAlive() == -1){
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
			}
		}
		return masterConnParams.getIsNodeAlive();
	}

	private int connectSlaves(){
		connParams=new ConnectionParams[3];
		connectionPool=new ConnectionHandler[3];
		for(int i=0;i<3;i++){
			connParams[i]=new ConnectionParams(poolParams.getDaemonIP(), poolParams.getDaemonPort());
			connectionPool[i]=new ConnectionHandler(connParams[i],this.dataCache);
			Thread connThread=new Thread(connectionPool[i]);
			connThread.start();
			// Slaves are started one at a time, each waiting for its own result, so three
			// unreachable slaves cost three connect attempts in sequence.
			while(connParams[i].getIsNodeAlive()<0){
				try {
					Thread.sleep(5);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}

		int success_counter=0;
		boolean initializationDone=false;

		while(!initializationDone){
			int total_counter=0;
			for(int i=0; i<3; i++){
				if(connParams[i].getIsNodeAlive() == 0){
					total_counter++;
				}else if(connParams[i].getIsNodeAlive() == 1){
					//mark connection as live
					poolParams.getLiveConnBucket().add(i);
					total_counter++;
					success_counter++;
				}
			}

			if(total_counter==3){
				initializationDone=true;
			}else{
				// Reset so that a retry pass does not count the same live slave twice.
				success_counter=0;
				try {
					Thread.sleep(5);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Number of live slaves, from 0 to 3; their indices are in the live bucket.
		return success_counter;
	}
}
