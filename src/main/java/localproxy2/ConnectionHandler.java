/*
 * Keeps one TCP connection to an intermediate node and runs its request cycle. connect() sends
 * HELLO, records the time until the reply's length prefix arrives as the node's distance, and
 * discards the hello body. run() marks the shared params alive (1) or dead (0); if alive, it loops
 * forever. Whenever a request is set and not yet served, it sends the URL, Accept and User-Agent
 * lines, then stores each returned URL and body pair in the shared cache until a length of -1 ends
 * the reply. Idle iterations send a keepalive line roughly each second.
 */
package localproxy2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ConnectionHandler implements Runnable{

    ConnectionParams params;
    private Socket clientSocket;
    ConcurrentHashMap<String,byte[]> dataCache;
    DataInputStream dis;
    PrintWriter outToServer;


    public ConnectionHandler(ConnectionParams params, ConcurrentHashMap<String,byte[]> dataCache){
        this.params=params;
        this.dataCache=dataCache;
    }

    @Override
    public void run() {

        try{
            System.out.println("Trying to connect " + params.getIpAddress() +":"+params.getPort());
            connect();
            System.out.println("Connected to intermediate node " + params.getIpAddress() +":"+params.getPort());
            //setting node as alive
            params.setIsNodeAlive(1);
        }catch(IOException ex){
            params.setIsNodeAlive(0);
            try{
                clientSocket.close();
            }catch(IOException e){
            }
        }

        // A node that failed to connect leaves this thread finished; there is no retry.
        if(params.getIsNodeAlive() == 1){
            long keepaliveCounter=0;
            while(true){
                if(params.getCurrentRequest() != null && ! params.isRequestServed()){
                	
                    System.out.println("@@@@@ Request: " + params.getCurrentRequest() + " sent to remote proxy at " + System.currentTimeMillis());

                    outToServer.println(params.getCurrentRequest());
                    outToServer.println(params.getAccept());
                    outToServer.println(params.getUserAgent());
                    outToServer.flush();
                    
                    // ConnectionPoolHandler waits on this flag before freeing the pool's master
                    // slot, so it is set only after the lines have been flushed.
                    params.setCurrentRequestRead();
                    
                    try{
                        // Reply framing repeats an int URL length, the URL bytes, an int body
                        // length and the body bytes; a URL length of -1 ends the reply. URL bytes
                        // are decoded with the platform default charset.
                        int sizeOfNextUrlStr=dis.readInt();
                        while (sizeOfNextUrlStr != -1) {
                                byte[] urlStr=readBytes(dis, sizeOfNextUrlStr);
                                String url=new String(urlStr);
                                //read and store actual file
                                byte[] file=null;
                                int sizeOfFile=dis.readInt();
                                // A body length of zero or less is stored as an empty array, which
                                // the browser side answers with 404.
                                if(sizeOfFile > 0){
                                	file=readBytes(dis, sizeOfFile);
                                }else
                                	file=new byte[0];
                                
                                // One request can add many cache entries, and a later reply
                                // replaces the body under an existing key.
                                dataCache.put(url, file);
                                System.out.println("Url: "+ url +" received, size: "+file.length + " at " + System.currentTimeMillis());
                                
                                sizeOfNextUrlStr=dis.readInt();
                        }
                        System.out.println("#####All content received for request " + params.getCurrentRequest() + "#####");
                    }catch(IOException ex){
                        ex.printStackTrace();
                        //the stream is broken or out of step: a new connection to the node replaces it
                        try{
                            clientSocket.close();
                            // Opens a fresh connection, which repeats the HELLO exchange and
                            // updates the distance; if that fails too, the error is only printed.
                            connect();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                    //a url that the node has not delivered is not found
                    dataCache.putIfAbsent(params.getCurrentRequest(), new byte[0]);

                    //set status
                    params.setRequestServed(true);

                }else{
                    // The counter adds 5 per 5 ms sleep, so IAMALIVE goes out after about 1000 ms
                    // of idle looping, or later, since sleeps can overshoot.
                    keepaliveCounter +=5;
                    if(keepaliveCounter > 1000){
                        outToServer.println("IAMALIVE");
                        outToServer.flush();
                        keepaliveCounter=0;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    private void connect() throws IOException{
        clientSocket=new Socket();
        clientSocket.setReceiveBufferSize(1024000);
        clientSocket.setSendBufferSize(1024000);
        clientSocket.setTcpNoDelay(true);

        SocketAddress sockaddr =
                new InetSocketAddress(InetAddress.getByName(params.getIpAddress()),params.getPort());

        //blocks until connected to the intermediate node
        clientSocket.connect(sockaddr);

        dis=new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));

        outToServer = new PrintWriter(clientSocket.getOutputStream());
        outToServer.println("HELLO");
        long t1=System.currentTimeMillis();
        outToServer.flush();

        // The distance is the milliseconds from flushing HELLO to receiving the 4-byte size;
        // checkStaticMapping prefers the smallest positive value.
        int helloSize=dis.readInt();
        long t2=System.currentTimeMillis();
        long distance=t2-t1;
        params.setDistance(distance);
        
        byte[] hello=null;
        int counter=0;

        // Drains the hello body in chunks of at most 1000 bytes; for example, a helloSize of 2500
        // reads 1000, 1000 and then 500.
        while(counter < helloSize){
            if((helloSize - counter)>1000){
                hello=new byte[1000];
                counter +=1000;
            }else{
                hello=new byte[helloSize - counter];
                counter=helloSize;
            }
            dis.readFully(hello);
        }

    }
    
    /**
     * Returns exactly size bytes, reading through a buffer of at most 64 KiB. A size of 0 returns
     * an empty array without reading, a negative size throws IOException, and an early end of
     * stream throws EOFException.
     */
    private static byte[] readBytes(DataInputStream dis, int size) throws IOException{
        if(size < 0)
            throw new IOException("Invalid length: " + size);
        byte[] chunk=new byte[Math.min(size, 65536)];
        ByteArrayOutputStream buffer=new ByteArrayOutputStream(chunk.length);
        int remaining=size;
        while(remaining > 0){
            int n=dis.read(chunk, 0, Math.min(remaining, chunk.length));
            if(n < 0)
                throw new EOFException();
            buffer.write(chunk, 0, n);
            remaining-=n;
        }
        return buffer.toByteArray();
    }
    
    /**
     * Inflates zlib data, looping until the Inflater reports finished and writing each chunk of at
     * most 102400 bytes to a buffer that grows as needed.
     */
    public static byte[] decompress(byte[] data) throws IOException, DataFormatException {  
        Inflater inflater = new Inflater();   
        inflater.setInput(data);  
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);  
        byte[] buffer = new byte[102400];  
        while (!inflater.finished()) {  
            int count = inflater.inflate(buffer);  
            outputStream.write(buffer, 0, count);  
        }  
        outputStream.close();  
        byte[] output = outputStream.toByteArray();  
        return output;  
    }

}
