/*
 * Runs the reminder check for each joining player through ReminderTask.run, passing false.
 */
package com.pelmedex.helptickets;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerListener implements Listener {

    @EventHandler
    public void onLogin(PlayerJoinEvent event) {
        ReminderTask.run(event.getPlayer(), false);
    }

}
