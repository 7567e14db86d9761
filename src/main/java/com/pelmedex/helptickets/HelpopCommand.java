/*
 * Forwards /helpop to the ticket command with "create" put in front of the arguments, so "/helpop
 * my house burned" runs as "/ticket create my house burned".
 */
package com.pelmedex.helptickets;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * /helpop: opens a ticket as /ticket create does.
 */
public class HelpopCommand extends Command {

    private final HelpTickets plugin;

    public HelpopCommand(HelpTickets plugin) {
        super("helpop");
        this.plugin = plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // One slot longer than args, so an empty /helpop still reaches create and gets its
        // missing-message error.
        String[] ticket_args = new String[args.length + 1];
        ticket_args[0] = "create";
        System.arraycopy(args, 0, ticket_args, 1, args.length);
        return plugin.getTicketCommand().execute(sender, label, ticket_args);
    }

}
