package standin;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Stand-in for the chat relay: server_hello for each hello, each chat to all other connections with its sender's name and ip. */
public class Relay extends WebSocketServer {

    private final Map<WebSocket, JsonObject> hellos = new ConcurrentHashMap<>();

    public Relay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new Relay(args.length > 0 ? Integer.parseInt(args[0]) : 3001).start();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        String ip = conn.getRemoteSocketAddress().getAddress().getHostAddress();
        String type = json.get("type").getAsString();
        if (type.equals("hello")) {
            json.addProperty("type", "server_hello");
            json.addProperty("ip", ip);
            json.addProperty("lastSeen", System.currentTimeMillis());
            hellos.forEach((other, hello) -> {
                conn.send(hello.toString());
                other.send(json.toString());
            });
            hellos.put(conn, json);
        } else if (type.equals("chat")) {
            JsonObject hello = hellos.get(conn);
            hello.addProperty("lastSeen", System.currentTimeMillis());
            json.add("serverName", hello.get("serverName"));
            json.addProperty("ip", ip);
            getConnections().stream().filter(other -> other != conn).forEach(other -> other.send(json.toString()));
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        hellos.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("Relay error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("Relay listening on " + getAddress());
    }
}
