package com.pelmedex.helptickets;

import com.pelmedex.helptickets.ticket.TicketManager;

import java.sql.SQLException;

import org.bukkit.entity.Player;

/**
 * Tells online players which of their tickets changed since they last viewed them.
 */
public class ReminderTask implements Runnable {

    @Override
    public void run() {
        for (Player player : HelpTickets.getInstance().getServer().getOnlinePlayers()) run(player, true);
    }

    /**
     * @param async
     *            false on the server's thread, which hands the database look-up to the scheduler
     */
    public static void run(Player player, boolean async) {
        if (!async) {
            HelpTickets.getInstance().getServer().getScheduler().scheduleAsyncDelayedTask(HelpTickets.getInstance(), () -> run(player, true));
            return;
        }
        if (!HelpTickets.isDatabaseInitialized()) return;
        try {
            String[] lines = TicketManager.getUpdatedTickets(player.getUniqueId());
            if (lines != null) {
                for (String line : lines) player.sendMessage(HelpTickets.formatMessage(line, false));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
