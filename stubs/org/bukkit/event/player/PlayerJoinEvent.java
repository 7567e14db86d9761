/* Stand-in for the Bukkit API (no registry here serves it): only what HelpTickets calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent {

    private final Player player;

    public PlayerJoinEvent(Player player, String join_message) {
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }

}
