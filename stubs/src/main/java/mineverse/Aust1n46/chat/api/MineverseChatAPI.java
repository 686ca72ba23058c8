package mineverse.Aust1n46.chat.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mineverse.Aust1n46.chat.channel.ChatChannel;
import org.bukkit.entity.Player;

/** Stand-in for VentureChat's API: the chat players whom the stand-in host lets join. */
public class MineverseChatAPI {

    private static final Map<Player, MineverseChatPlayer> online = new ConcurrentHashMap<>();

    public static MineverseChatPlayer getOnlineMineverseChatPlayer(Player player) {
        return online.get(player);
    }

    /** The host's side: the player is online, listening to these channels, each of which exists from then on. */
    public static void join(Player player, List<String> channels) {
        channels.forEach(ChatChannel::create);
        online.put(player, new MineverseChatPlayer(player, channels));
    }
}
