/* Stand-in for the Bukkit API (no registry here serves it): only what HelpTickets calls. */
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimpleCommandMap {

    /** Plug-ins reach this by reflection, as on a real server. */
    protected final Map<String, Command> knownCommands = new HashMap<String, Command>();

    public boolean dispatch(CommandSender sender, String command_line) {
        String[] args = command_line.split(" ");
        Command target = knownCommands.get(args[0].toLowerCase());
        if (target == null) return false;
        target.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

}
