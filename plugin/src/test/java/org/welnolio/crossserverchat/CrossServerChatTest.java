/*
 * Runs the plug-in end to end as server A. Each test writes a config.yml into a temporary data
 * folder and loads the plug-in from the test class path into a ConsoleServer. It then feeds
 * console lines and matches what gets printed to System.out, which the test captures. For relay
 * traffic, a Relay listens on a port found free beforehand. A raw WebSocket client joins it as
 * server B, greets with hello, injects chat objects and queues every JSON frame it receives.
 * Output is polled rather than read once, because the plug-in's connection and the relay run on
 * their own threads.
 */
package org.welnolio.crossserverchat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.ConsoleServer;
import standin.Relay;

/** CrossServerChat enabled by the stand-in host as server A; a plain WebSocket client on the stand-in relay is B. */
class CrossServerChatTest {

    /**
     * JUnit gives each test a fresh folder, so the config and mutes saved by one test never reach
     * another.
     */
    @TempDir
    File folder;
    /**
     * Collects everything printed by players, the console and the plug-in's logger; run resets it
     * so each check sees only the newest command's output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real stdout, put back in stop so later tests and the runner print normally.
     */
    private final PrintStream stdout = System.out;
    /**
     * Filled on the client's WebSocket thread, so a blocking queue lets a test wait for a frame
     * with poll.
     */
    private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    private int port;
    private ConsoleServer server;
    private Relay relay;
    private WebSocketClient peer;

    @BeforeEach
    void freePort() throws Exception {
        System.setOut(new PrintStream(out, true, UTF_8));
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so the relay
        // and the plug-in's URL can both use that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        // Only connect creates a relay, so tests that just enable have none to stop.
        if (relay != null)
            relay.stop();
        System.setOut(stdout);
    }

    private void enable(String toChannel) throws Exception {
        File config = new File(folder, "CrossServerChat/config.yml");
        config.getParentFile().mkdirs();
        // A reconnect delay of 1 second keeps the reconnect test short, and Carl is muted in the
        // file so a test can show that config mutes are loaded.
        Files.writeString(config.toPath(), "relay: {url: 'ws://127.0.0.1:" + port
                + "', reconnect_delay_seconds: 1}\nserver: {name: A}\nchannel: {name: {to: " + toChannel + "}}\nmuted: {players: [Carl]}\n");
        server = new ConsoleServer();
        server.load(getClass().getClassLoader(), folder);
        // Alex listens to Global and is not op; Bob listens to Other and is op, so only Bob passes
        // permission checks and only Alex hears Global.
        server.handle("join Alex Global");
        server.handle("join Bob Other op");
    }

    private void connect(String toChannel) throws Exception {
        // The relay starts before enable so the plug-in's first connection attempt succeeds, and B
        // joins only after A logs that it is connected.
        relay = new Relay(port);
        relay.start();
        enable(toChannel);
        await("Connected to relay");
        peer();
    }

    private void peer() throws Exception {
        peer = new WebSocketClient(new URI("ws://127.0.0.1:" + port)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // B must say hello before any chat, because the relay's chat branch looks up this
                // connection's hello for serverName.
                send("{\"type\":\"hello\",\"serverName\":\"B\"}");
            }

            @Override
            public void onMessage(String message) {
                received.add(JsonParser.parseString(message).getAsJsonObject());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {}

            @Override
            public void onError(Exception ex) {}
        };
        // Waits for the handshake, so onOpen has sent hello before peer returns.
        peer.connectBlocking();
    }

    private void chat(String player, String message, String globalJSON) {
        JsonObject chat = new JsonObject();
        chat.addProperty("type", "chat");
        chat.addProperty("playerName", player);
        // Parsed as a UUID, this becomes 00000000-0000-0000-0000-00000000000b, which the hover
        // card check expects.
        chat.addProperty("playerUuid", "0-0-0-0-b");
        chat.addProperty("message", message);
        // Leaving globalJSON out exercises the plain text path, which prints as {"text":"plain"}.
        if (globalJSON != null)
            chat.addProperty("globalJSON", globalJSON);
        peer.send(chat.toString());
    }

    private String output() {
        return out.toString(UTF_8);
    }

    private void await(String text) throws InterruptedException {
        // At most 100 tries of 100 ms, so about 10 seconds before the assertion fails.
        for (int i = 0; i < 100 && !output().contains(text); i++)
            Thread.sleep(100);
        assertTrue(output().contains(text), text + " not in:\n" + output());
    }

    private void run(String line, String expected) throws InterruptedException {
        // Reset before the command so that output printed earlier cannot satisfy the match.
        out.reset();
        server.handle(line);
        await(expected);
    }

    @Test
    void listsAndMutesAndKeepsMutesForTheNextEnable() throws Exception {
        // No relay runs here; only commands and saved mutes are checked.
        enable("Global");
        run("/csc", "No servers known yet.");
        // Bob is op, so the mute succeeds and the reply is printed with Bob's prefix.
        run("Bob: /csc mute player Steve", "[Bob] §e[CSC] Muted player: §fSteve");
        // "steve" counts as already muted after "Steve", so names are compared ignoring case.
        run("/csc mute player steve", "§fsteve§c is already muted.");
        run("Alex: /csc unmute player Steve", "[Alex] §c[CSC] You don't have permission");
        // Carl was muted by the config file, and the lower-case name unmutes him.
        run("/csc unmute player carl", "Unmuted player: §fcarl");
        run("/csc mute player", "/csc mute player <name>");
        run("/csc mute channel Global", "Invalid mute type.");
        run("/csc unmute server 127.0.0.2", "§f127.0.0.2§c is not muted.");
        run("/csc mute server 127.0.0.2", "Muted server: §f127.0.0.2");
        // The list shows steve in lower case and no Carl, after the earlier mute and unmute.
        run("/csc muted", "Muted Players: §7steve\n§e[CSC] Muted Servers: §7127.0.0.2");
        run("/csc unmute server 127.0.0.2", "Unmuted server: §f127.0.0.2");
        run("/csc who", "§e[CSC] Commands:");

        // A new server reloads the saved config from the same folder: the steve mute survives,
        // while the server mute was already undone.
        server.stop();
        server = new ConsoleServer();
        server.load(getClass().getClassLoader(), folder);
        run("/csc muted", "§e[CSC] Muted Players: §7steve");
    }

    @Test
    void chatInTheFromChannelGoesOut() throws Exception {
        connect("Global");
        server.handle("Bob: elsewhere");
        server.handle("Alex: hello");
        JsonObject chat;
        // Frames such as A's server_hello arrive first and are skipped; if none comes within 10
        // seconds, poll gives null and the test fails.
        do
            chat = received.poll(10, TimeUnit.SECONDS);
        while (!chat.get("type").getAsString().equals("chat"));
        // globalJSON is removed after checking its click command, so the rest can be compared
        // exactly.
        assertTrue(chat.remove("globalJSON").getAsString().contains("/msg Alex"));
        // serverName and ip come from the relay, and the UUID uses the offline formula
        // "OfflinePlayer:" plus the name.
        assertEquals("{\"type\":\"chat\",\"playerName\":\"Alex\",\"playerUuid\":\""
                + UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()) + "\",\"channel\":\"Global\",\"message\":\"hello\","
                + "\"serverName\":\"A\",\"ip\":\"127.0.0.1\"}", chat.toString());
    }

    @Test
    void chatComesInWithTheHoverCardToListenersOnlyAndServersAreListed() throws Exception {
        connect("Global");
        chat("Bob", "hi", "{\"text\":\"Bob\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/msg Bob\"},"
                + "\"extra\":[{\"text\":\": hi\",\"clickEvent\":{\"action\":\"open_url\",\"value\":\"https://example.org\"}}]}");
        // Only Alex listens to Global, so only Alex receives B's chat.
        await("[Alex] ");
        assertTrue(output().contains("§eServer: §fB\\n§eIP: §f127.0.0.1\\n§ePlayer: §fBob\\n"
                + "§eUUID: §f00000000-0000-0000-0000-00000000000b\\n§eChannel: §fGlobal"), output());
        // Exactly two hoverEvent occurrences in the whole output.
        assertEquals(2, output().split("hoverEvent").length - 1);
        // The run_command click from B is dropped, and Bob, listening only to Other, receives
        // nothing.
        assertFalse(output().contains("run_command") || output().contains("[Bob]"));
        assertTrue(output().contains("open_url"));

        chat("Dan", "plain", null);
        await("[Alex] {\"text\":\"plain\"}");
        // "{" is not valid JSON, so the chat falls back to its plain text.
        chat("Dan", "broken", "{");
        await("[Alex] {\"text\":\"broken\"}");

        // Lower-case bob mutes the sender Bob, and Carl is muted by the config.
        server.handle("/csc mute player bob");
        chat("Bob", "silenced", null);
        chat("Carl", "silenced", null);
        chat("Dan", "after", null);
        // The frames travel in order on one connection, so once Dan's line arrives the two muted
        // chats have already been handled and dropped.
        await("[Alex] {\"text\":\"after\"}");
        server.handle("/csc mute server 127.0.0.1");
        chat("Dan", "unheard", null);
        // Nothing should print here, so a fixed wait replaces await.
        Thread.sleep(500);
        assertFalse(output().contains("silenced") || output().contains("unheard"));
        run("/csc list", "§e[CSC] Servers seen via relay:");
        // B is listed with its ip, age and a muted tag, followed by A as the local server.
        assertTrue(output().matches("(?s).*§bB §7\\(§f127\\.0\\.0\\.1§7, last \\d+s ago\\) §c\\[MUTED]\n§7- §bA §7\\(§flocal.*"));
    }

    @Test
    void chatToAChannelThatDoesNotExistWarns() throws Exception {
        // No player joined Nowhere, so that channel is never created and the plug-in warns instead
        // of delivering.
        connect("Nowhere");
        chat("Bob", "hi", null);
        await("[CrossServerChat] Channel Nowhere does not exist!");
        assertFalse(output().contains("[Alex]"));
    }

    @Test
    void saysHelloAgainWhenTheRelayComesBack() throws Exception {
        connect("Global");
        // A new relay has no stored hellos, so A must send hello again after its 1 second
        // reconnect delay.
        relay.stop();
        out.reset();
        relay = new Relay(port);
        relay.start();
        await("Connected to relay");
        // Drops frames from the old relay, so the first frame polled comes from the new one.
        received.clear();
        peer();
        // On B's hello the new relay first sends the stored hello of each other connection, so A's
        // hello arrives first.
        assertEquals("A", received.poll(10, TimeUnit.SECONDS).get("serverName").getAsString());
    }
}
