package mineverse.Aust1n46.chat.channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for VentureChat's ChatChannel: the channels that someone listens to. */
public class ChatChannel {

    private static final Map<String, ChatChannel> channels = new ConcurrentHashMap<>();
    private final String name;

    private ChatChannel(String name) {
        this.name = name;
    }

    public static ChatChannel getChannel(String name) {
        return channels.get(name);
    }

    /** The host's side: the channel exists from now on. */
    public static void create(String name) {
        channels.computeIfAbsent(name, ChatChannel::new);
    }

    public String getName() {
        return name;
    }
}
