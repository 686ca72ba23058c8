package mineverse.Aust1n46.chat.api;

import java.util.List;

import org.bukkit.entity.Player;

/** Stand-in for VentureChat's chat player: a player and the channels it listens to. */
public class MineverseChatPlayer {

    private final Player player;
    private final List<String> listening;

    MineverseChatPlayer(Player player, List<String> listening) {
        this.player = player;
        this.listening = listening;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isListening(String channel) {
        return listening.contains(channel);
    }
}
