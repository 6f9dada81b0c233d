//A small working stand-in for the remote proxy (the "daemon", "intermediate node"), another program that
//we do not have. It speaks what localproxy2.ConnectionHandler expects and really fetches each URL.
//Run: java stubs/remoteproxy/RemoteProxy.java 9090
package remoteproxy;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class RemoteProxy {

	public static void main(String[] args) throws IOException {
		ServerSocket serverSocket=new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Remote proxy stand-in listening on port " + serverSocket.getLocalPort());
		while(true){
			Socket socket=serverSocket.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	//HELLO is answered, IAMALIVE ignored, any other line is a URL followed by the Accept and User-Agent lines
	private static void serve(Socket socket){
		try(Socket sock=socket){
			BufferedReader in=new BufferedReader(new InputStreamReader(sock.getInputStream()));
			DataOutputStream out=new DataOutputStream(sock.getOutputStream());
			String line;
			while((line=in.readLine()) != null){
				if(line.equals("HELLO")){
					writeRecord(out, "HELLO".getBytes());
				}else if(!line.equals("IAMALIVE")){
					String accept=in.readLine();
					String userAgent=in.readLine();
					writeRecord(out, line.getBytes());
					writeRecord(out, fetch(line, accept, userAgent));
					out.writeInt(-1);
				}
				out.flush();
			}
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}

	private static void writeRecord(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}

	//the content of the URL, or no bytes when it cannot be fetched
	private static byte[] fetch(String url, String accept, String userAgent){
		try{
			HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
			if(accept != null && !accept.equals("null"))
				conn.setRequestProperty("Accept", accept.replaceFirst("^Accept:", "").trim());
			if(userAgent != null && !userAgent.equals("null"))
				conn.setRequestProperty("User-Agent", userAgent.trim());
			if(conn.getResponseCode() / 100 != 2)
				return new byte[0];
			try(InputStream body=conn.getInputStream()){
				System.out.println("Fetched " + url);
				return body.readAllBytes();
			}
		}catch(Exception ex){
			System.out.println("Cannot fetch " + url + ": " + ex);
			return new byte[0];
		}
	}
}
