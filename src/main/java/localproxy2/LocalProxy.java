/*
 * Reads a properties file, starts one connection-pool thread per `region.*` entry and a
 * cache-reset thread, then serves the browser on the configured port. The pool threads, the
 * cache-reset thread and every browser handler share one `dataCache`. Each handler also gets the
 * region-to-pool map and one domain-to-region map, which starts empty.
 */
package localproxy2;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

//starts a connection pool per region, the cache reset listener and the proxy port for the browser
public class LocalProxy {

	public static void main(String[] args) throws IOException {
		Properties settings=new Properties();
		// The settings path is the first argument, or `localproxy.properties` in the working
		// directory when none is given.
		try(FileInputStream in=new FileInputStream(args.length > 0 ? args[0] : "localproxy.properties")){
			settings.load(in);
		}

		ConcurrentHashMap<String,byte[]> dataCache=new ConcurrentHashMap<String,byte[]>();
		HashMap<String,ConnectionPoolParams> regionNodeMap=new HashMap<String,ConnectionPoolParams>();
		HashMap<String,String> domainRegionMap=new HashMap<String,String>();

		for(String key : settings.stringPropertyNames()){
			if(key.startsWith("region.")){
				String address[]=settings.getProperty(key).trim().split(":");
				ConnectionPoolParams poolParams=new ConnectionPoolParams(address[0], Integer.parseInt(address[1]));
				// The region name is the key without its prefix, so `region.live` is stored as
				// `live`.
				regionNodeMap.put(key.substring("region.".length()), poolParams);
				new Thread(new ConnectionPoolHandler(poolParams, dataCache)).start();
			}
		}
		new Thread(new CacheReset(dataCache)).start();

		ServerSocket serverSocket=new ServerSocket(Integer.parseInt(settings.getProperty("port").trim()));
		System.out.println("Listening for the browser on port " + serverSocket.getLocalPort());
		// Each accepted browser connection gets its own handler thread, and this loop never
		// returns.
		while(true){
			Socket socket=serverSocket.accept();
			new Thread(new BrowserRequestHandler(socket, regionNodeMap, domainRegionMap, dataCache)).start();
		}
	}
}
