/*
 * Serves one browser connection: it reads the HTTP request, answers some URLs at once with 404,
 * and otherwise answers from the shared byte cache, keyed by full URL. When the URL is not cached,
 * it picks the first pool whose status is 1. It hands the URL to that pool's pending queue for
 * stylesheet or file-like paths, or to the pool's master slot for anything else. It then polls the
 * cache for up to a minute. Other threads fill the cache; this class only reads it, except that it
 * clears it on a root-page request. The finally block closes the socket on every path.
 */
package localproxy2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BrowserRequestHandler implements Runnable{
    Socket clientSocket;
    private OutputStream out_bytes=null;
    private PrintWriter out=null;
	private BufferedReader in=null;
	
	/**
	 * Region name to pool, shared with the other handlers; only read here.
	 */
	private final HashMap<String,ConnectionPoolParams> regionNodeMap; 
	/**
	 * Domain substring to region name, used only by checkStaticMapping.
	 */
	private final HashMap<String,String> domainRegionMap;
	/**
	 * Full URL to body, filled by ConnectionHandler threads; an empty array means the node
	 * delivered nothing for that URL.
	 */
	private final ConcurrentHashMap<String,byte[]> dataCache;
	
	
	public BrowserRequestHandler(Socket clientSocket,HashMap<String,ConnectionPoolParams> regionNodeMap,
            HashMap<String,String> domainRegionMap,ConcurrentHashMap<String,byte[]> dataCache){
		this.clientSocket=clientSocket;
		this.regionNodeMap=regionNodeMap;
		this.domainRegionMap=domainRegionMap;
		this.dataCache=dataCache;
	}
	

	public void run() {
		URI uri=null;
		try{
			out_bytes=clientSocket.getOutputStream();
			out = new PrintWriter(out_bytes, true);
			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			String httpRequest[]=null;
			
			try{
				// A failed read (for example, the stream ends before the blank line) leaves
				// httpRequest null, so nothing is sent and the socket is just closed.
				httpRequest=getRequest(in);
			}catch(Exception ex){
				
			}
			
			if(httpRequest != null){
				String url=httpRequest[0].split(" ")[1];

				System.out.println(url);
				boolean isBypass=false;
				//bypass audio and video files
				if(!isBypass){
	                // Plain substring test on the lowercased URL, so a format string anywhere in
	                // it, including the query, sends it down the 404 path.
	                String audioVideoFormats[]=Constants.getInstance().getAudioVideoFormats();
	                for(String format : audioVideoFormats){
	                    if(url.trim().toLowerCase().contains(format)){
	                        isBypass=true;
	                        break;
	                    }
	                }
				}
				// URLs containing ":443", icons and URLs containing "ocsp" are refused with a bare
				// 404 and never reach a node.
				if(isBypass || url.contains(":443") || url.trim().endsWith(".ico") || url.trim().contains("ocsp")){
					out.write("HTTP/1.0 404 Not Found\r\n");
					out.write("\r\n");
					out.flush();
					return;
				}
				
				try{
					uri=new URI(url);
				}catch(Exception ex){
					// Fallback for strings that URI rejects, such as ones with unescaped spaces;
					// the multi-argument URI constructor quotes illegal characters instead of
					// failing.
					URL obj=new URL(url);
					uri=new URI(obj.getProtocol(), obj.getAuthority(), obj.getPath(), obj.getQuery(), null);
				}
				// fileName is the last path segment plus the raw query, e.g. "/a/b.png?x=1" gives
				// "b.png?x=1"; a path of "/" splits to an empty array and an empty path to one
				// empty string, and both leave fileName empty.
				String nameParts[]=uri.getRawPath().trim().split("/");
				String query=uri.getRawQuery();
				String fileName="";
				if(nameParts != null && nameParts.length>0){
				    fileName=nameParts[nameParts.length-1];
				    
				    if(query != null && ! query.trim().equals(""))
				        fileName+="?"+ query;
				    
				}
				if(fileName.equals("/") || fileName.equals("")){
					fileName="index.html";
					// Clears the whole cache shared by every handler thread and pool, not just
					// this URL's entry.
					dataCache.clear();
				}
				
				// getActiveNode ignores the host and returns the first pool with status 1 in map
				// iteration order, or null.
				ConnectionPoolParams node=getActiveNode(uri.getHost());
				boolean simpleRequest=false;
				String[] parts=url.split("/");
				if(url.contains("css") || (parts.length >3 && parts[parts.length-1].contains(".")))
					simpleRequest=true;
				
				boolean contentServed=false;
				
				    // Serves from cache if the URL is already there; otherwise it polls every 5 ms
				    // until the master connection reports its request served, or at once when no
				    // pool is live.
				    while(true){
    					contentServed=tryToFindAndServeContent(url,fileName);
    					if(contentServed)
    						break;
    					else{
    						//wait until the master connection has served its previous request
    						Thread.sleep(5);
    						if(node == null || node.getMasterConnParams().isRequestServed())
    							break;
    					}
    				}
					
					if(!contentServed){
						// One more lookup, because the master's last reply may have stored this
						// URL just before the loop stopped.
						contentServed=tryToFindAndServeContent(url,fileName);
					}
					//no region is live to fetch the url from
					if(!contentServed && node == null){
						sendFileNotFound();
						return;
					}
					if(!contentServed){
						String accept=null;
						String userAgent=null;
						// The Accept line is kept whole with its header name, while User-Agent has
						// its name stripped; if a header repeats, the last one wins.
						for(String line: httpRequest){
							if(line.startsWith("Accept:"))
								accept=line;
							else if(line.startsWith("User-Agent:"))
								userAgent=line.replaceFirst("^User-Agent:", "");
						}
						// Simple URLs go to the slave queue without waiting; other URLs spin every
						// 2 ms until the pool's master slot is IDLE and they claim it.
						if(simpleRequest)
							node.addPendingRequests(url);
						else{
							while(!node.setCurrentMasterRequest(url, accept, userAgent)){
								try {
									Thread.sleep(2);
								} catch (InterruptedException e) {
								}
							}
							System.out.println("@@@@@@ url sent to master conn:" + url);
						}
					}else
					    return;
				// Polls every 2 ms for up to 60000 ms; an empty entry that ConnectionHandler
				// stored for an undelivered URL is found here and answered with 404 by
				// serveFileToBrowser.
				long waitStart=System.currentTimeMillis();
				while(true){
					contentServed=tryToFindAndServeContent(url,fileName);
					if(contentServed){
						return;
					}
					//the url has not come within a minute, e.g. the cache was cleared before it was served
					if(System.currentTimeMillis() - waitStart > 60000){
						sendFileNotFound();
						return;
					}
					Thread.sleep(2);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try {
				clientSocket.close();
			} catch (IOException e) {
			}
		}

	}
	
	/**
	 * Reads the request line and header lines up to the blank line; readLine returns null at end
	 * of stream, which raises an exception that run catches.
	 */
	private String[] getRequest(BufferedReader in) throws Exception{
		String inLine,httpRequest[]=null;
		ArrayList<String> request=new ArrayList<String>();
        boolean isPost=false;
        String contentLength="0";
		//Get the actual HTTP Request
		inLine=in.readLine();
		request.add(inLine);
		// Only a request line of exactly "POST / HTTP/1.x" counts as a POST, and only then is a
		// body read.
		if(inLine.matches("^POST / HTTP/1\\..$"))
			isPost=true;
		while(!(inLine=in.readLine()).equals("")){
			if(inLine.matches("^Content-Length: [0-9]+"))
				contentLength=inLine.replaceAll("Content-Length: ", "").trim();
			request.add(inLine);
		}
		if(isPost){
		    // The body is sized by the Content-Length value but read as chars in a single read
		    // call, then appended as the last array element.
		    char[] content=new char[Integer.parseInt(contentLength)];
		    in.read(content);
			request.add(new String(content));
		}
		httpRequest=request.toArray(new String[request.size()]);
		
		return httpRequest;
	}
	
	/**
	 * The last domain key that occurs in the request decides the pool; with no match, it takes the
	 * pool whose master has the smallest positive measured distance.
	 */
	private ConnectionPoolParams checkStaticMapping(String request){
	    ConnectionPoolParams node=null;
	    long minRTT=Long.MAX_VALUE;
	    for(String domain : domainRegionMap.keySet()){
	        if(request.contains(domain)){
	            String region = domainRegionMap.get(domain);
	            node=regionNodeMap.get(region);
	        }
	    }
	    if(node == null){
	        for(String region : regionNodeMap.keySet()){
	            long distance=regionNodeMap.get(region).getMasterConnParams().getDistance();
	            if(distance > 0  && distance < minRTT){
	                minRTT=distance;
	                node=regionNodeMap.get(region);
	            }
	        }
	    }
	    return node;
	}
	
	private ConnectionPoolParams getActiveNode(String host){
		ConnectionPoolParams node=null;
		for(String key : regionNodeMap.keySet()){
			ConnectionPoolParams temp = regionNodeMap.get(key);
			if(temp.getConnectionPoolStatus() == 1){
				node=temp;
				break;
			}
		}
		return node;
	}
	
	/**
	 * Writes a 200 response with a one-day max-age, or a 404 when the entry is missing or empty.
	 */
	private void serveFileToBrowser(String urlKey,String fileName){
		
		byte[] content=dataCache.get(urlKey);
		if(content == null || content.length ==0){
			out.write("HTTP/1.0 404 Not Found\r\n");
    		out.write("\r\n");
    		out.flush();
    		return;
		}
			
		String contentType=null;
		boolean isImage=false;
		
		// Substring tests in fixed order, so "/s.css?v=1.png" is typed text/css; names matching
		// none of them get a type guessed from fileName, which may be null.
		if(urlKey.toLowerCase().contains(".css"))
			contentType="text/css";
		else if(urlKey.toLowerCase().contains(".js"))
			contentType="text/javascript";
		else if(urlKey.toLowerCase().contains(".gif")){
			contentType="image/gif";
			isImage=true;
		}else if(urlKey.toLowerCase().contains(".png")){
			contentType="image/png";
			isImage=true;
		}else if(urlKey.toLowerCase().contains(".jpeg") || urlKey.toLowerCase().contains(".jpg")){
			contentType="image/jpeg";
			isImage=true;
		}else if(urlKey.toLowerCase().contains(".bmp")){
			contentType="image/bmp";
			isImage=true;
		}else if(urlKey.toLowerCase().contains(".webp")){
			contentType="image/webp";
			isImage=true;
		}else{
			contentType=URLConnection.guessContentTypeFromName(fileName);
		}
		
		
        try {
        	
        	long length=content.length;
        	out.write("HTTP/1.0 200 OK\r\n");
        	out.write("Cache-Control: max-age=86400\r\n");
        	out.write("Content-Type: " + contentType +"\r\n");
        	out.write("Content-Length: "+ length +"\r\n");
        	out.write("\r\n");
        	// The writer must be flushed before the raw bytes go out on the underlying stream;
        	// otherwise the headers could follow the body.
        	out.flush();
        	
            out_bytes.write(content, 0, content.length);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
	}
	
	private void sendFileNotFound(){
		out.write("HTTP/1.0 404 Not Found\r\n");
		out.write("\r\n");
		out.flush();
	}

	/**
	 * Linear scan of the keys, comparing each key trimmed against the URL, so stored keys with
	 * surrounding whitespace still match; each poll pays for the full scan on a miss.
	 */
	private boolean tryToFindAndServeContent(String url, String fileName){
		boolean match=false;
		String urlKey="";
		Set<String> keys=dataCache.keySet();
		for(String key : keys){
			if(url.equals(key.trim())){
				match=true;
				urlKey=key;
				break;
			}
		}

		if(match){
			System.out.println("Found in cache! URL: " + url);
			serveFileToBrowser(urlKey, fileName);
		}
		return match;
	}
}
