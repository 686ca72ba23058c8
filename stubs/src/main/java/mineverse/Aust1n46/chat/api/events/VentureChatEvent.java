/*
 * Unlike VentureChat's event, this stub lacks the handler list Bukkit events declare and keeps
 * four values.
 */
package mineverse.Aust1n46.chat.api.events;

import mineverse.Aust1n46.chat.api.MineverseChatPlayer;
import mineverse.Aust1n46.chat.channel.ChatChannel;
import org.bukkit.event.Event;

/** Stand-in for VentureChat's chat event: a player's chat in a channel, as text and as JSON chat components. */
public class VentureChatEvent extends Event {

    private final MineverseChatPlayer mcp;
    private final ChatChannel channel;
    private final String chat;
    private final String globalJSON;

    public VentureChatEvent(MineverseChatPlayer mcp, ChatChannel channel, String chat, String globalJSON) {
        this.mcp = mcp;
        this.channel = channel;
        this.chat = chat;
        this.globalJSON = globalJSON;
    }

    public MineverseChatPlayer getMineverseChatPlayer() {
        return mcp;
    }

    public ChatChannel getChannel() {
        return channel;
    }

    public String getChat() {
        return chat;
    }

    public String getGlobalJSON() {
        return globalJSON;
    }
}
