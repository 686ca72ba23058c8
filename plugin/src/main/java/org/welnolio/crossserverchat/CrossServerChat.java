/*
 * Bridges one VentureChat channel on this server to a WebSocket relay in both directions. onEnable
 * reads the config, loads the mute sets, registers the chat listener and opens the connection. A
 * lost or failed connection is retried through the Bukkit scheduler until shutdownKept is set by
 * onDisable. Outbound chat events from fromChannel become JSON "chat" objects, sent only while the
 * socket is open. Inbound "chat" messages are checked against the mute sets, then rendered on the
 * main thread for players listening to toChannel, while "server_hello" messages fill the server
 * table shown by /csc list. Mute changes made by /csc are written to the config right away and
 * again on disable.
 */
package org.welnolio.crossserverchat;

import java.net.ConnectException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import mineverse.Aust1n46.chat.api.MineverseChatAPI;
import mineverse.Aust1n46.chat.api.MineverseChatPlayer;
import mineverse.Aust1n46.chat.api.events.VentureChatEvent;
import mineverse.Aust1n46.chat.channel.ChatChannel;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.welnolio.crossserverchat.libs.gson.Gson;
import org.welnolio.crossserverchat.libs.gson.JsonObject;
import org.welnolio.crossserverchat.libs.websocket.client.WebSocketClient;
import org.welnolio.crossserverchat.libs.websocket.handshake.ServerHandshake;

public class CrossServerChat extends JavaPlugin implements Listener {

    /**
     * One Gson instance serializes the outbound hello and chat objects and parses every inbound
     * relay text into a JsonObject.
     */
    private static final Gson GSON = new Gson();

    /**
     * Replaced by a new anonymous client on each connectWebSocket call and null until the first
     * attempt, which is why onDisable and onVentureChat check it for null.
     */
    private WebSocketClient client;

    private String relayUrl;
    /**
     * Multiplied by 20 in scheduleReconnect to get server ticks, so the default of 10 gives a 200
     * tick delay.
     */
    private long reconnectDelaySeconds;

    private String serverName;
    /**
     * Compared case-insensitively against the channel name of each VentureChat event; toChannel is
     * instead looked up with ChatChannel.getChannel for inbound messages.
     */
    private String fromChannel;
    private String toChannel;

    /**
     * Volatile because WebSocket callbacks read it on the client's thread while onEnable and
     * onDisable write it on the server thread.
     */
    private volatile boolean shuttingDown = false;
    /**
     * Epoch milliseconds of the last logged ConnectException, used to limit those warnings to one
     * per 30 seconds.
     */
    private long lastErrorLog = 0;

    // server_hello cache
    private static class ServerInfo {
        final String ip;
        /**
         * Epoch milliseconds; volatile because hellos arriving on the socket thread may be read by
         * /csc list on the main thread.
         */
        volatile long lastSeen;

        ServerInfo(String ip, long lastSeen) {
            this.ip = ip;
            this.lastSeen = lastSeen;
        }
    }

    /**
     * Keyed by server name, so a later hello with the same name replaces the earlier entry; a
     * concurrent map because the socket thread writes it and commands read it.
     */
    private final Map<String, ServerInfo> knownServers = new ConcurrentHashMap<>();
    
    // Mute lists
    private final Set<String> mutedPlayers = ConcurrentHashMap.newKeySet();
    private final Set<String> mutedServers = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        // Writes the bundled config only when no file exists; the second argument of each getter
        // below is used when a key is absent.
        saveDefaultConfig();

        relayUrl = getConfig().getString("relay.url", "ws://127.0.0.1:3001");
        reconnectDelaySeconds = getConfig().getLong("relay.reconnect_delay_seconds", 10);

        serverName = getConfig().getString("server.name", "Unknown");

        fromChannel = getConfig().getString("channel.name.from", "Global");
        toChannel = getConfig().getString("channel.name.to", "Global");

        // Reset so that enabling again after a disable lets connectWebSocket and scheduleReconnect
        // proceed.
        shuttingDown = false;
        
        // Load mute lists from config
        getConfig().getStringList("muted.players").forEach(name -> mutedPlayers.add(name.toLowerCase()));
        mutedServers.addAll(getConfig().getStringList("muted.servers"));

        getLogger().info("CrossServerChat enabled");
        getLogger().info("Relay URL: " + relayUrl);
        getLogger().info("Server name: " + serverName);
        getLogger().info("Channel mapping: " + fromChannel + " -> " + toChannel);

        Bukkit.getPluginManager().registerEvents(this, this);

        // A failure here does not stop enable; connectWebSocket schedules another attempt instead.
        connectWebSocket();
    }

    @Override
    public void onDisable() {
        // Set before closing the client so that onClose and scheduleReconnect return early and no
        // new connection is started.
        shuttingDown = true;
        
        // Save mute lists to config
        getConfig().set("muted.players", new ArrayList<>(mutedPlayers));
        getConfig().set("muted.servers", new ArrayList<>(mutedServers));
        saveConfig();

        try {
            // Exceptions from close are ignored so the rest of disable is not interrupted.
            if (client != null)
                client.close();
        } catch (Exception ignored) {}
    }

    // -------------------------------------------------
    // WebSocket handling
    // -------------------------------------------------

    private void connectWebSocket() {
        // Guards scheduled reconnect tasks that fire after the plugin was disabled.
        if (shuttingDown || !isEnabled())
            return;

        try {
            // A malformed relayUrl throws here, lands in the catch below and schedules another
            // attempt with the same URL.
            URI uri = new URI(relayUrl);

            // The anonymous subclass reads the plugin's fields directly; its callbacks run on the
            // WebSocket client's thread, not the server thread.
            client = new WebSocketClient(uri) {

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    getLogger().info("Connected to relay: " + relayUrl);

                    JsonObject hello = new JsonObject();
                    hello.addProperty("type", "hello");
                    hello.addProperty("serverName", serverName);
                    send(GSON.toJson(hello));

                    // Records this server with the ip "local" so /csc list shows it; lastSeen is
                    // refreshed on every successful connect.
                    knownServers.put(
                            serverName,
                            new ServerInfo("local", System.currentTimeMillis()));
                }

                @Override
                public void onMessage(String message) {
                    try {
                        // Malformed text throws and is logged by the catch below; Gson returns
                        // null for empty input, which the null check covers.
                        JsonObject json = GSON.fromJson(message, JsonObject.class);
                        if (json == null || !json.has("type"))
                            return;

                        String type = json.get("type").getAsString();

                        switch (type) {
                            case "chat":
                                handleInboundChat(json);
                                break;

                            case "server_hello":
                                handleServerHello(json);
                                break;

                            default:
                                // Types other than chat and server_hello are dropped without a log
                                // line.
                                break;
                        }

                    } catch (Exception ex) {
                        getLogger().log(
                                Level.WARNING,
                                "Failed to handle relay message", ex);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // During shutdown the close is expected, so no warning is logged and no
                    // reconnect is scheduled.
                    if (shuttingDown || !isEnabled())
                        return;

                    getLogger().warning(
                            "WebSocket closed: " + reason + " (code " + code + ")");

                    scheduleReconnect();
                }

                @Override
                public void onError(Exception ex) {
                    if (ex instanceof ConnectException) {
                        long now = System.currentTimeMillis();
                        // Strictly greater than 30 seconds: with 10 second retries, failures at 0,
                        // 10, 20, 30 and 40 s log only at 0 and 40 s, since 30000 is not greater
                        // than 30000.
                        if (now - lastErrorLog > 30_000) {
                            getLogger().warning(
                                    "WebSocket connect error: " + ex.getMessage());
                            lastErrorLog = now;
                        }
                    } else {
                        getLogger().log(
                                Level.WARNING,
                                "WebSocket error", ex);
                    }
                }
            };

            client.connect();

        } catch (Exception ex) {
            // Covers URI syntax errors and exceptions thrown while building or starting the
            // client; asynchronous failures arrive through onError and onClose instead.
            getLogger().log(
                    Level.WARNING,
                    "Failed to connect to relay", ex);

            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        if (shuttingDown || !isEnabled())
            return;

        // Running through the scheduler puts connectWebSocket back on the main thread after the
        // delay of reconnectDelaySeconds times 20 ticks.
        Bukkit.getScheduler().runTaskLater(
                this,
                this::connectWebSocket,
                reconnectDelaySeconds * 20L);
    }

    // -------------------------------------------------
    // server_hello
    // -------------------------------------------------

    private void handleServerHello(JsonObject json) {
        // Missing fields get placeholders, so every hello without a name shares and overwrites the
        // single "Unknown" entry.
        String name = json.has("serverName")
                ? json.get("serverName").getAsString()
                : "Unknown";

        String ip = json.has("ip")
                ? json.get("ip").getAsString()
                : "unknown";

        // Used as given and later subtracted from this server's clock in /csc list, so it is
        // expected in epoch milliseconds.
        long when = json.has("lastSeen")
                ? json.get("lastSeen").getAsLong()
                : System.currentTimeMillis();

        // Replaces any earlier entry of that name, including the "local" entry if the relay
        // announces this server's own name.
        knownServers.put(name, new ServerInfo(ip, when));
    }

    // -------------------------------------------------
    // Venture Chat -> relay
    // -------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVentureChat(VentureChatEvent e) {

        // The handler runs at MONITOR with ignoreCancelled, so it sees a message only after other
        // listeners and only if none cancelled it; messages from other channels are not forwarded.
        if (!e.getChannel().getName().equalsIgnoreCase(fromChannel))
            return;

        MineverseChatPlayer mcp = e.getMineverseChatPlayer();
        if (mcp == null)
            return;

        Player p = mcp.getPlayer();
        if (p == null)
            return;

        String chatText = e.getChat();
        // handleInboundChat on receiving servers renders this component JSON when present and
        // falls back to the plain message text.
        String globalJSON = e.getGlobalJSON();

        JsonObject json = new JsonObject();
        json.addProperty("type", "chat");
        json.addProperty("playerName", p.getName());
        json.addProperty("playerUuid", p.getUniqueId().toString());
        json.addProperty("channel", fromChannel);
        json.addProperty("message", chatText);
        json.addProperty("globalJSON", globalJSON);

        // Messages sent while disconnected are dropped, not queued.
        if (client != null && client.isOpen()) {
            client.send(GSON.toJson(json));
        }
    }

    // -------------------------------------------------
    // relay -> MineverseChat target channel, hoverable
    // -------------------------------------------------

    private void handleInboundChat(JsonObject json) {
        // A missing field makes get return null and getAsString throw, as does an invalid UUID
        // string below; onMessage's catch logs these and the message is skipped.
        String originServer = json.get("serverName").getAsString();
        String ip = json.get("ip").getAsString();
        String playerName = json.get("playerName").getAsString();
        String uuidStr = json.get("playerUuid").getAsString();
        String message = json.get("message").getAsString();
        String globalJSON = json.has("globalJSON") ? json.get("globalJSON").getAsString() : null;
        UUID uuid = UUID.fromString(uuidStr);

        // Check mute filters
        if (mutedPlayers.contains(playerName.toLowerCase())) {
            return; // Player is muted, don't process their message
        }
        // Server mutes match the relay-supplied ip string exactly, not the server name.
        if (mutedServers.contains(ip)) {
            return; // Server is muted, don't process this server's messages
        }

        // Log to console for viewer
        getLogger().info("[" + originServer + "] " + playerName + ": " + message);

        // Rendering and delivery are handed to the main thread, where the Bukkit and VentureChat
        // calls below run.
        Bukkit.getScheduler().runTask(this, () -> {
            // Looked up per message, so a missing target channel produces one warning per inbound
            // message.
            ChatChannel channel = ChatChannel.getChannel(toChannel);
            if (channel == null) {
                getLogger().warning("Channel " + toChannel + " does not exist!");
                return;
            }
            
            BaseComponent[] components;
            // A missing or empty globalJSON yields plain text with no hover.
            if (globalJSON != null && !globalJSON.isEmpty()) {
                try {
                    components = ComponentSerializer.parse(globalJSON);

                    // The § codes are Minecraft formatting: §e yellow labels and §f white values.
                    String hover =
                    "§eServer: §f" + originServer + "\n" +
                    "§eIP: §f" + ip + "\n" +
                    "§ePlayer: §f" + playerName + "\n" +
                    "§eUUID: §f" + uuid + "\n" +
                    "§eChannel: §f" + toChannel;

                    // One HoverEvent instance is shared by all components of the message.
                    BaseComponent[] hoverComponents = new ComponentBuilder(hover).create();
                    HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverComponents);

                    for (BaseComponent component : components) {
                        applyHoverRecursive(component, hoverEvent);
                        // RUN_COMMAND clicks are stripped so clicking relayed text does not run a
                        // command as the receiving player; other click actions are kept.
                        removeCommandClicksRecursive(component);
                    }

                } catch (Exception e) {
                    // Parse or decoration failures fall back to the plain message without a hover.
                    getLogger().log(Level.WARNING, "Failed to parse globalJSON", e);
                    components = new ComponentBuilder(message).create();
                }
            } else {
                components = new ComponentBuilder(message).create();
            }

            for (Player p : Bukkit.getOnlinePlayers()) {
                MineverseChatPlayer mcp = MineverseChatAPI.getOnlineMineverseChatPlayer(p);
                // Uses the channel's registered name from the lookup, not the configured
                // toChannel, for the listening check.
                if (mcp != null && mcp.isListening(channel.getName())) {
                    p.spigot().sendMessage(components);
                }
            }
        });
    }

    private void applyHoverRecursive(BaseComponent component, HoverEvent hoverEvent) {
        // Overwrites any hover already present; recursion depth follows the nesting of extras.
        component.setHoverEvent(hoverEvent);
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                applyHoverRecursive(extra, hoverEvent);
            }
        }
    }

    private void removeCommandClicksRecursive(BaseComponent component) {
        ClickEvent click = component.getClickEvent();
        // Only the click action is checked; the component's text and other properties stay as they
        // are.
        if (click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND) {
            component.setClickEvent(null);
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                removeCommandClicksRecursive(extra);
            }
        }
    }

    // -------------------------------------------------
    // /csc list and mute commands
    // -------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Other commands that might be routed to this plugin are declined so Bukkit handles them.
        if (!cmd.getName().equalsIgnoreCase("csc"))
            return false;

        // A bare /csc behaves the same as /csc list.
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            if (knownServers.isEmpty()) {
                sender.sendMessage("§e[CSC] No servers known yet.");
                return true;
            }

            sender.sendMessage("§e[CSC] Servers seen via relay:");

            long now = System.currentTimeMillis();

            knownServers.entrySet()
                    .stream()
                    .sorted(Comparator.comparingLong(
                            (Map.Entry<String, ServerInfo> e) -> e.getValue().lastSeen)
                            .reversed())
                    .forEach(entry -> {
                        String name = entry.getKey();
                        ServerInfo info = entry.getValue();
                        // Integer division truncates: a lastSeen 4500 ms ago shows as 4s, and a
                        // relay time ahead of this clock shows a negative age.
                        long ageSec = (now - info.lastSeen) / 1000L;
                        
                        // The tag is based on ip, so every listed server sharing a muted ip is
                        // marked.
                        String mutedTag = mutedServers.contains(info.ip) ? " §c[MUTED]" : "";
                        
                        sender.sendMessage(
                                "§7- §b" + name +
                                        " §7(§f" + info.ip +
                                        "§7, last " + ageSec + "s ago)" + mutedTag);
                    });

            return true;
        }

        if (args[0].equalsIgnoreCase("mute")) {
            // Only mute and unmute check this permission; list and muted are open to any sender.
            if (!sender.hasPermission("crossserverchat.mute")) {
                sender.sendMessage("§c[CSC] You don't have permission to use this command.");
                return true;
            }

            // Needs both a type and a target; arguments after the third are ignored.
            if (args.length < 3) {
                sender.sendMessage("§e[CSC] Usage:");
                sender.sendMessage("§e  /csc mute player <name>");
                sender.sendMessage("§e  /csc mute server <ip>");
                return true;
            }

            String type = args[1].toLowerCase();
            String target = args[2];

            if (type.equals("player")) {
                String playerLower = target.toLowerCase();
                // add returns false for a duplicate, so the config is saved only when the set
                // changed; the reply echoes the name as typed.
                if (mutedPlayers.add(playerLower)) {
                    sender.sendMessage("§e[CSC] Muted player: §f" + target);
                    getConfig().set("muted.players", new ArrayList<>(mutedPlayers));
                    saveConfig();
                } else {
                    sender.sendMessage("§c[CSC] Player §f" + target + "§c is already muted.");
                }
                return true;
            } else if (type.equals("server")) {
                // Stored as typed and case-sensitive, so it must equal the relay's ip string
                // exactly to take effect.
                if (mutedServers.add(target)) {
                    sender.sendMessage("§e[CSC] Muted server: §f" + target);
                    getConfig().set("muted.servers", new ArrayList<>(mutedServers));
                    saveConfig();
                } else {
                    sender.sendMessage("§c[CSC] Server §f" + target + "§c is already muted.");
                }
                return true;
            } else {
                sender.sendMessage("§c[CSC] Invalid mute type. Use 'player' or 'server'.");
                return true;
            }
        }

        if (args[0].equalsIgnoreCase("unmute")) {
            if (!sender.hasPermission("crossserverchat.mute")) {
                sender.sendMessage("§c[CSC] You don't have permission to use this command.");
                return true;
            }

            if (args.length < 3) {
                sender.sendMessage("§e[CSC] Usage:");
                sender.sendMessage("§e  /csc unmute player <name>");
                sender.sendMessage("§e  /csc unmute server <ip>");
                return true;
            }

            String type = args[1].toLowerCase();
            String target = args[2];

            if (type.equals("player")) {
                String playerLower = target.toLowerCase();
                // The typed name is lower-cased first, so unmuting works regardless of the case
                // used when muting.
                if (mutedPlayers.remove(playerLower)) {
                    sender.sendMessage("§e[CSC] Unmuted player: §f" + target);
                    getConfig().set("muted.players", new ArrayList<>(mutedPlayers));
                    saveConfig();
                } else {
                    sender.sendMessage("§c[CSC] Player §f" + target + "§c is not muted.");
                }
                return true;
            } else if (type.equals("server")) {
                // Removal needs the exact string that was muted.
                if (mutedServers.remove(target)) {
                    sender.sendMessage("§e[CSC] Unmuted server: §f" + target);
                    getConfig().set("muted.servers", new ArrayList<>(mutedServers));
                    saveConfig();
                } else {
                    sender.sendMessage("§c[CSC] Server §f" + target + "§c is not muted.");
                }
                return true;
            } else {
                sender.sendMessage("§c[CSC] Invalid unmute type. Use 'player' or 'server'.");
                return true;
            }
        }

        if (args[0].equalsIgnoreCase("muted")) {
            // Both sets are concurrent hash sets, so the order of the joined names is unspecified.
            sender.sendMessage("§e[CSC] Muted Players: §7" + (mutedPlayers.isEmpty() ? "None" : String.join(", ", mutedPlayers)));
            sender.sendMessage("§e[CSC] Muted Servers: §7" + (mutedServers.isEmpty() ? "None" : String.join(", ", mutedServers)));
            return true;
        }

        // Unrecognized subcommands print this help and return true, so Bukkit does not also print
        // its usage text.
        sender.sendMessage("§e[CSC] Commands:");
        sender.sendMessage("§e  /csc list §7- Show servers on the relay");
        sender.sendMessage("§e  /csc mute player <name> §7- Mute a player");
        sender.sendMessage("§e  /csc mute server <ip> §7- Mute a server");
        sender.sendMessage("§e  /csc unmute player <name> §7- Unmute a player");
        sender.sendMessage("§e  /csc unmute server <ip> §7- Unmute a server");
        sender.sendMessage("§e  /csc muted §7- List muted players and servers");
        return true;
    }
}
