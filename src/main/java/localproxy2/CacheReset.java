/*
 * Listens on TCP port 9091, and each accepted connection triggers a full clear of the shared
 * cache; the connection is closed at once and carries no data. If binding or accepting fails, the
 * stack trace is printed and the thread ends.
 */
package localproxy2;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class CacheReset implements Runnable {

    private ConcurrentHashMap<String,byte[]> dataCache;
    
    public CacheReset(ConcurrentHashMap<String,byte[]> dataCache){
        this.dataCache=dataCache;
    }
    
    @Override
    public void run() {
        try {
            ServerSocket cacheResetSocket=new ServerSocket(9091);
            while(true){
                Socket sock=cacheResetSocket.accept();
                sock.close();
                dataCache.clear();
                System.gc();
                System.out.println("Cache reset");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

}
