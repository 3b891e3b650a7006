// Stand-in for the game's chat server, which is not here: a WebSocket server over TLS on
// 127.0.0.1 at a port the system picks. It keeps each connection's path with query and its
// Authorization header, and answers every text or binary message to its sender as a text
// message, as the chat room answers the client. Its own key and self-signed certificate for
// 127.0.0.1 are in chatserver.p12 beside it (password "chatserver"), made with:
//   keytool -genkeypair -alias chatserver -keyalg RSA -keysize 2048 -startdate 2000/01/01
//     -validity 47000 -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -storetype PKCS12
//     -keystore chatserver.p12 -storepass chatserver
package chatserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInChatServer extends WebSocketServer {

	private static final char[] PASSWORD = "chatserver".toCharArray();

	/** One entry per connection: "<path and query> <Authorization header>". */
	public final List<String> handshakes = new CopyOnWriteArrayList<>();

	private final CountDownLatch started = new CountDownLatch(1);

	public static KeyStore keyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = StandInChatServer.class.getResourceAsStream("/chatserver.p12")) {
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	/** Starts the server and waits until it listens; getPort() then gives the picked port. */
	public StandInChatServer() throws Exception {
		super(new InetSocketAddress("127.0.0.1", 0));
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore(), PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
		setReuseAddr(true);
		start();
		if (!started.await(5, TimeUnit.SECONDS)) {
			throw new IllegalStateException("chat server did not start");
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		handshakes.add(handshake.getResourceDescriptor() + " " + handshake.getFieldValue("Authorization"));
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		conn.send(message);
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer message) {
		conn.send(StandardCharsets.UTF_8.decode(message).toString());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}
}
