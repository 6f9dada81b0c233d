/*
 * Runs the whole program on loopback: a local HTTP site, `RemoteProxy`, and `LocalProxy` with a
 * temporary settings file. Each test then sends raw proxy request lines and splits the answer with
 * `head` and `body`. `siteRequests` is shared by all tests and records every path the site served.
 * Because test order is not fixed, assertions count hits per path or compare sizes before and
 * after.
 */
package localproxy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

//starts the web site, the remote-proxy stand-in and LocalProxy as the README does, and asks as a browser
public class LocalProxyTest {

	private static final byte[] PAGE="<html><body>hello</body></html>".getBytes();
	private static final byte[] CSS="body{color:red}".getBytes();
	private static final byte[] PNG=new byte[256];
	/**
	 * `/cached.css` has its own path so that the cache test's hit counts are not disturbed by
	 * `/style.css` requests from other tests.
	 */
	private static final Map<String,byte[]> SITE=Map.of("/", PAGE, "/style.css", CSS, "/img.png", PNG, "/cached.css", CSS);
	/**
	 * Synchronized because the site's handler threads append to it while test threads read it.
	 */
	private static final List<String> siteRequests=Collections.synchronizedList(new ArrayList<String>());
	private static int sitePort;
	private static int proxyPort;
	/**
	 * A port that was briefly bound and then released, so nothing is listening there when the
	 * `closed` region tries to connect.
	 */
	private static int closedPort;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Filling the PNG with the byte values 0 to 255 checks that every byte value survives the
		// trip unchanged.
		for(int i=0; i<PNG.length; i++)
			PNG[i]=(byte)i;
		HttpServer site=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			siteRequests.add(exchange.getRequestURI().getPath());
			byte[] content=SITE.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
			if(content != null)
				exchange.getResponseBody().write(content);
			exchange.close();
		});
		site.start();
		sitePort=site.getAddress().getPort();

		int remotePort=freePort();
		start(() -> remoteproxy.RemoteProxy.main(new String[]{String.valueOf(remotePort)}));
		// `RemoteProxy` runs on a background thread, so the test waits until its port accepts
		// connections.
		waitForPort(remotePort);

		proxyPort=freePort();
		closedPort=freePort();
		File settings=File.createTempFile("localproxy", ".properties");
		settings.deleteOnExit();
		try(FileWriter writer=new FileWriter(settings)){
			//"closed" comes before "live" in the region map, so every request passes the dead pool first
			writer.write("port=" + proxyPort + "\nregion.closed=127.0.0.1:" + closedPort + "\nregion.live=127.0.0.1:" + remotePort + "\n");
		}
		start(() -> LocalProxy.main(new String[]{settings.getPath()}));
		waitForPort(proxyPort);
		long deadline=System.currentTimeMillis() + 20000;
		// The port opening does not mean a pool is ready, so `/` is retried every 200 ms for up to
		// 20 s until it answers 200.
		while(!head(get("/")).startsWith("HTTP/1.0 200") && System.currentTimeMillis() < deadline)
			Thread.sleep(200);
	}

	@Test
	public void pageComesOverTheMasterConnection() throws Exception {
		byte[] response=get("/");
		assertTrue(head(response).startsWith("HTTP/1.0 200 OK"));
		assertTrue(head(response).contains("Content-Type: text/html"));
		assertArrayEquals(PAGE, body(response));
	}

	@Test
	public void staticFilesComeOverTheSlaveConnections() throws Exception {
		byte[] css=get("/style.css");
		assertTrue(head(css).startsWith("HTTP/1.0 200 OK"));
		assertTrue(head(css).contains("Content-Type: text/css"));
		assertArrayEquals(CSS, body(css));
		byte[] png=get("/img.png");
		assertTrue(head(png).contains("Content-Type: image/png"));
		assertArrayEquals(PNG, body(png));
	}

	@Test
	public void cacheServesRepeatsUntilResetOrSiteRoot() throws Exception {
		get("/cached.css");
		assertArrayEquals(CSS, body(get("/cached.css")));
		// A single site hit after two gets shows that the second answer came from the cache.
		assertEquals(1, Collections.frequency(siteRequests, "/cached.css"));

		// Connects to port 9091, which the test uses as the cache-reset listener, and blocks until
		// that side sends a byte or closes. The 200 ms sleep gives the reset time to take effect.
		try(Socket reset=new Socket("127.0.0.1", 9091)){
			reset.getInputStream().read();
		}
		Thread.sleep(200);
		get("/cached.css");
		assertEquals(2, Collections.frequency(siteRequests, "/cached.css"));

		get("/");
		get("/cached.css");
		// The third hit shows that requesting the site root `/` also empties the cache.
		assertEquals(3, Collections.frequency(siteRequests, "/cached.css"));
	}

	@Test
	public void answerBrokenOffGets404AndTheNextPageComesOverANewConnection() throws Exception {
		//a remote proxy whose first answer breaks off in the middle of a record
		ServerSocket remote=new ServerSocket(0);
		// `getAndSet(false)` makes only the first URL request break off; every later one is
		// answered in full.
		AtomicBoolean breakOff=new AtomicBoolean(true);
		start(() -> {
			while(true){
				Socket sock=remote.accept();
				start(() -> {
					BufferedReader in=new BufferedReader(new InputStreamReader(sock.getInputStream()));
					DataOutputStream out=new DataOutputStream(sock.getOutputStream());
					for(String line=in.readLine(); line != null; line=in.readLine()){
						// `HELLO` is answered with an empty record (length 0).
						if(line.equals("HELLO"))
							out.writeInt(0);
						else if(!line.equals("IAMALIVE")){
							in.readLine();
							in.readLine();
							// Echoes the URL as a record, then announces a body of `PAGE.length`
							// bytes.
							out.writeInt(line.length());
							out.writeBytes(line);
							out.writeInt(PAGE.length);
							if(breakOff.getAndSet(false)){
								// Closing right after the length leaves the reader with end of
								// stream in the middle of a record.
								sock.close();
								return;
							}
							out.write(PAGE);
							out.writeInt(-1);
						}
						out.flush();
					}
				});
			}
		});
		ConcurrentHashMap<String,byte[]> dataCache=new ConcurrentHashMap<String,byte[]>();
		ConnectionPoolParams pool=new ConnectionPoolParams("127.0.0.1", remote.getLocalPort());
		start(new ConnectionPoolHandler(pool, dataCache)::run);
		// Waits until the pool reports status 1, the value it holds once connected.
		while(pool.getConnectionPoolStatus() != 1)
			Thread.sleep(10);
		HashMap<String,ConnectionPoolParams> regions=new HashMap<String,ConnectionPoolParams>(Map.of("broken", pool));
		ServerSocket browserPort=new ServerSocket(0);
		start(() -> {
			while(true)
				new Thread(new BrowserRequestHandler(browserPort.accept(), regions, new HashMap<String,String>(), dataCache)).start();
		});

		// The broken first answer must become a 404, and the same pool must then still deliver
		// `/next` in full.
		assertTrue(head(send(browserPort.getLocalPort(), "GET http://127.0.0.1:" + sitePort + "/first")).startsWith("HTTP/1.0 404 Not Found"));
		byte[] next=send(browserPort.getLocalPort(), "GET http://127.0.0.1:" + sitePort + "/next");
		assertTrue(head(next).startsWith("HTTP/1.0 200 OK"));
		assertArrayEquals(PAGE, body(next));
	}

	@Test
	public void bypassesGet404AndNeverReachTheSite() throws Exception {
		int before=siteRequests.size();
		// `.mp4` is in the audio and video list, while `/favicon.ico`, an `ocsp` path and
		// `CONNECT` are other requests expected to be answered 404 locally.
		for(String path : new String[]{"/clip.mp4", "/favicon.ico", "/ocsp/check"})
			assertTrue(head(get(path)).startsWith("HTTP/1.0 404 Not Found"));
		assertTrue(head(send(proxyPort, "CONNECT 127.0.0.1:443")).startsWith("HTTP/1.0 404 Not Found"));
		assertEquals(before, siteRequests.size());
	}

	@Test
	public void fileMissingAtTheSiteGets404() throws Exception {
		assertTrue(head(get("/missing.txt")).startsWith("HTTP/1.0 404 Not Found"));
		// `RemoteProxy` returns no bytes for a non-2xx answer; exactly one site hit shows the 404
		// came after a real fetch.
		assertEquals(1, Collections.frequency(siteRequests, "/missing.txt"));
	}

	@Test
	public void poolWhoseRemoteProxyIsDownIsNotAlive() {
		ConnectionPoolParams poolParams=new ConnectionPoolParams("127.0.0.1", closedPort);
		// `run()` is called directly on the test thread and returns with status 0 when the connect
		// fails.
		new ConnectionPoolHandler(poolParams, new ConcurrentHashMap<String,byte[]>()).run();
		assertEquals(0, poolParams.getConnectionPoolStatus());
		//the region "closed" in the settings is such a pool: the other tests show it is skipped
	}

	@Test
	public void decompressUndoesDeflater() throws Exception {
		// 5000 copies of the 12-byte `"localproxy2 "` make 60000 highly repetitive bytes, so the
		// deflated output fits in a buffer of the original size.
		byte[] data=new String(new char[5000]).replace("\0", "localproxy2 ").getBytes();
		Deflater deflater=new Deflater();
		deflater.setInput(data);
		deflater.finish();
		byte[] compressed=new byte[data.length];
		// `deflate` returns the compressed size, which `copyOf` uses to trim the buffer before it
		// is decompressed.
		int length=deflater.deflate(compressed);
		assertArrayEquals(data, ConnectionHandler.decompress(Arrays.copyOf(compressed, length)));
	}

	/**
	 * Like `Runnable`, but may throw checked exceptions, which `start` prints.
	 */
	private interface Program {
		void run() throws Exception;
	}

	private static void start(Program program){
		Thread thread=new Thread(() -> {
			try{
				program.run();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		});
		// Daemon threads let the JVM exit after the tests although the servers loop forever.
		thread.setDaemon(true);
		thread.start();
	}

	private static int freePort() throws IOException {
		try(ServerSocket socket=new ServerSocket(0)){
			return socket.getLocalPort();
		}
	}

	private static void waitForPort(int port) throws InterruptedException {
		// Up to 100 tries 100 ms apart, about 10 s in all; if the port never opens it returns
		// anyway and the later requests fail.
		for(int i=0; i<100; i++){
			try(Socket socket=new Socket("127.0.0.1", port)){
				return;
			}catch(IOException ex){
				Thread.sleep(100);
			}
		}
	}

	private static byte[] get(String path) throws IOException {
		return send(proxyPort, "GET http://127.0.0.1:" + sitePort + path);
	}

	//a request as a browser sends it through a proxy; the answer up to the proxy's close
	private static byte[] send(int port, String requestLine) throws IOException {
		try(Socket socket=new Socket("127.0.0.1", port)){
			// A 10 s read timeout makes a hung proxy fail the test with an exception instead of
			// blocking it.
			socket.setSoTimeout(10000);
			OutputStream out=socket.getOutputStream();
			out.write((requestLine + " HTTP/1.1\r\nHost: 127.0.0.1:" + sitePort + "\r\nAccept: */*\r\nUser-Agent: test\r\n\r\n").getBytes());
			out.flush();
			// The proxy marks the end of its answer by closing, so reading to end of stream yields
			// the whole response.
			return socket.getInputStream().readAllBytes();
		}
	}

	private static String head(byte[] response){
		// ISO-8859-1 maps each byte to exactly one char, so string lengths equal byte offsets,
		// which `body` depends on.
		String text=new String(response, StandardCharsets.ISO_8859_1);
		return text.contains("\r\n\r\n") ? text.substring(0, text.indexOf("\r\n\r\n")) : text;
	}

	private static byte[] body(byte[] response){
		// The 4 skips the blank-line separator. With no separator the head is the whole text, so
		// `start` exceeds the length and `Math.min` yields an empty body, e.g. for a bare
		// `HTTP/1.0 404 Not Found`.
		int start=head(response).length() + 4;
		return Arrays.copyOfRange(response, Math.min(start, response.length), response.length);
	}
}
