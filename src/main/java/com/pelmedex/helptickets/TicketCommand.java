/*
 * Dispatches /ticket on its first argument, lower-cased, to one handler per subcommand. Reload is
 * handled before the operational check, so it is the only subcommand that still runs while the
 * plugin is not operational. Handlers report bad input or missing rights by throwing
 * CommandException with an already coloured, translated message, which execute sends to the
 * sender. Database errors are logged and replaced by a generic message. Staff changes save a
 * ticket with save(true), which flags its creator for a reminder, and the creator's own view
 * clears that flag with save(false).
 */
package com.pelmedex.helptickets;

import com.pelmedex.helptickets.ticket.Ticket;
import com.pelmedex.helptickets.ticket.Ticket.Priority;
import com.pelmedex.helptickets.ticket.Ticket.Status;
import com.pelmedex.helptickets.ticket.TicketManager;
import com.pelmedex.utils.command.exceptions.CommandException;
import com.pelmedex.utils.command.exceptions.InvalidArgumentException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /ticket: players open and view their tickets; staff list, assign, prioritise and close them.
 */
public class TicketCommand extends Command {

    /**
     * Gates reload, change and viewing others' tickets, picks who hears of new tickets, and
     * decides whether list may show every creator's tickets.
     */
    public static final String STAFF_PERMISSION = "helptickets.staff";

    private final HelpTickets plugin;

    public TicketCommand(HelpTickets plugin) {
        super("ticket");
        this.plugin = plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // With no arguments this is empty, which matches no subcommand and falls through to the
        // usage text.
        String subcommand = args.length > 0 ? args[0].toLowerCase() : "";
        try {
            if (subcommand.equals("reload")) {
                checkStaff(sender);
                plugin.reload();
                send(sender, plugin.getLanguage().getCapitalized("command.ticket.reload.message", ChatColor.AQUA));
                return true;
            }
            if (!plugin.isOperational()) throw new CommandException(plugin.getLanguage().getCapitalized("plugin.not_operational", ChatColor.RED));
            if (subcommand.equals("create")) create(sender, args);
            else if (subcommand.equals("view")) view(sender, args);
            else if (subcommand.equals("list") || subcommand.equals("archive")) list(sender, args);
            else if (subcommand.equals("assign") || subcommand.equals("priority") || subcommand.equals("close")) change(sender, args);
            else send(sender, plugin.getLanguage().getCapitalized("command.ticket.usage", ChatColor.AQUA));
        } catch (CommandException e) {
            // The message is already translated and coloured, so it is sent as it is.
            send(sender, e.getMessage());
        } catch (SQLException e) {
            e.printStackTrace();
            send(sender, plugin.getLanguage().getCapitalized("command.ticket.error.database", ChatColor.RED));
        }
        // Every path has already answered the sender, so the result is true even on failure.
        return true;
    }

    /**
     * Only players may open tickets. The message is every argument after "create" joined by single
     * spaces, so ["create", "my", "house"] stores "my house".
     */
    private void create(CommandSender sender, String[] args) throws CommandException, SQLException {
        if (!(sender instanceof Player)) throw new CommandException(plugin.getLanguage().getCapitalized("command.ticket.error.players_only", ChatColor.RED));
        if (args.length < 2) throw new InvalidArgumentException(plugin.getLanguage().getCapitalized("command.ticket.error.no_message", ChatColor.RED));
        Player player = (Player) sender;
        // The new row is OPEN, NORMAL and marked as known to its creator, so it does not trigger a
        // reminder of its own.
        long id = Ticket.create(player.getUniqueId(), String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        send(sender, String.format(plugin.getLanguage().getCapitalized("command.ticket.create.message", ChatColor.AQUA), id));
        // Every online holder of the staff permission is told the creator's name and the id,
        // including a creator who is staff.
        for (Player staff : plugin.getServer().getOnlinePlayers()) {
            if (staff.hasPermission(STAFF_PERMISSION)) send(staff, String.format(plugin.getLanguage().getCapitalized("command.ticket.create.notify", ChatColor.AQUA), player.getName(), id));
        }
    }

    private void view(CommandSender sender, String[] args) throws CommandException, SQLException {
        Ticket ticket = getTicket(args);
        // The console never counts as the creator, so it needs the staff permission.
        boolean creator = sender instanceof Player && ((Player) sender).getUniqueId().equals(ticket.creator_id);
        // Anyone else must be staff, or checkStaff throws before anything is shown.
        if (!creator) checkStaff(sender);
        String assignee = ticket.assignee_id == null ? plugin.getLanguage().get("command.ticket.view.nobody") : getName(ticket.assignee_id);
        // The arguments are the id, then the status and priority names, each prefixed with its own
        // colour.
        send(sender, String.format(plugin.getLanguage().getCapitalized("command.ticket.view.message1", ChatColor.AQUA), ticket.id, ticket.status.getColor() + ticket.status.name(), ticket.priority.getColor() + ticket.priority.name()));
        send(sender, String.format(plugin.getLanguage().getCapitalized("command.ticket.view.message2", ChatColor.AQUA), getName(ticket.creator_id), assignee, Utils.formatDatetime(ticket.last_updated)));
        send(sender, ChatColor.YELLOW + ticket.message);
        // What the creator's client told of itself at login, if it was a Forge client
        String brand = plugin.getForgeListener().getBrand(ticket.creator_id);
        if (brand != null) send(sender, String.format(plugin.getLanguage().getCapitalized("command.ticket.view.client", ChatColor.AQUA), brand));
        String mods = plugin.getForgeListener().getMods(ticket.creator_id);
        if (mods != null) send(sender, String.format(plugin.getLanguage().getCapitalized("command.ticket.view.mods", ChatColor.AQUA), mods));
        // Only the creator's own view clears the pending reminder; save(false) keeps last_updated
        // and does not flag the ticket again.
        if (creator && !ticket.creator_notified) {
            ticket.creator_notified = true;
            ticket.save(false);
        }
    }

    /**
     * Every argument after the first is a page number or a key:value filter, and a later one of a
     * kind overrides an earlier one. For example, "list 2 creator:Alice phrase:burn" gives page 2,
     * Alice's UUID and "%burn%".
     */
    private void list(CommandSender sender, String[] args) throws CommandException, SQLException {
        int page = 1;
        UUID creator_id = null;
        UUID assignee_id = null;
        String phrase = null;
        Priority priority = null;
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 keeps any further colons in the value, so "phrase:a:b" searches for
            // "a:b".
            String[] filter = args[i].split(":", 2);
            // A bare token must be an integer; parseNumber accepts 0 and negatives, and this
            // method does not check the range.
            if (filter.length == 1) page = parseNumber(args[i]);
            else if (filter[0].equalsIgnoreCase("creator")) creator_id = getPlayer(filter[1]).getUniqueId();
            else if (filter[0].equalsIgnoreCase("assignee")) assignee_id = getPlayer(filter[1]).getUniqueId();
            else if (filter[0].equalsIgnoreCase("priority")) priority = getPriority(filter[1]);
            else if (filter[0].equalsIgnoreCase("phrase")) phrase = "%" + filter[1] + "%";
            else throw new InvalidArgumentException(String.format(plugin.getLanguage().getCapitalized("command.ticket.error.invalid_filter", ChatColor.RED), args[i]));
        }
        // Players who are not staff see only their own tickets
        if (!sender.hasPermission(STAFF_PERMISSION)) creator_id = ((Player) sender).getUniqueId();
        // The same filters apply to both listings; only the first argument picks archived or
        // active tickets.
        if (args[0].equalsIgnoreCase("archive")) send(sender, TicketManager.listArchivedTickets(creator_id, assignee_id, phrase, page, priority));
        else send(sender, TicketManager.listActiveTickets(creator_id, assignee_id, phrase, page, priority));
    }

    /**
     * assign, priority and close: each dates the ticket now and leaves its creator to be told.
     */
    private void change(CommandSender sender, String[] args) throws CommandException, SQLException {
        // Rights are checked before the ticket is loaded, so a non-staff sender never learns
        // whether an id exists.
        checkStaff(sender);
        Ticket ticket = getTicket(args);
        String subcommand = args[0].toLowerCase();
        // The third argument, or empty; close ignores it.
        String value = args.length > 2 ? args[2] : "";
        if (subcommand.equals("close")) {
            ticket.status = Status.CLOSED;
        } else if (subcommand.equals("priority")) {
            // Case does not matter ("low" gives LOW), and an empty value fails the same way as an
            // unknown name.
            ticket.priority = getPriority(value);
        } else {
            // Assigning needs a player name and also moves the ticket to IN_PROGRESS.
            if (value.isEmpty()) throw new InvalidArgumentException(plugin.getLanguage().getCapitalized("command.ticket.error.no_player", ChatColor.RED));
            ticket.assignee_id = getPlayer(value).getUniqueId();
            ticket.status = Status.IN_PROGRESS;
        }
        // save(true) clears creator_notified and dates the ticket now.
        ticket.save(true);
        // The key is built from the subcommand, e.g. command.ticket.close.message, and is
        // formatted with the id and the value, which is empty for close.
        send(sender, String.format(plugin.getLanguage().getCapitalized("command.ticket." + subcommand + ".message", ChatColor.AQUA), ticket.id, value));
    }

    private void checkStaff(CommandSender sender) throws CommandException {
        if (!sender.hasPermission(STAFF_PERMISSION)) throw new CommandException(plugin.getLanguage().getCapitalized("command.ticket.error.no_permission", ChatColor.RED));
    }

    private Ticket getTicket(String[] args) throws CommandException, SQLException {
        // A missing id is parsed as "", so it fails as not a number and is not treated as an
        // unknown ticket.
        int id = parseNumber(args.length > 1 ? args[1] : "");
        Ticket ticket = Ticket.load(id);
        if (ticket == null) throw new InvalidArgumentException(String.format(plugin.getLanguage().getCapitalized("command.ticket.error.unknown_ticket", ChatColor.RED), id));
        return ticket;
    }

    private int parseNumber(String text) throws InvalidArgumentException {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new InvalidArgumentException(String.format(plugin.getLanguage().getCapitalized("command.ticket.error.not_a_number", ChatColor.RED), text));
        }
    }

    /**
     * Any name has an OfflinePlayer, so hasPlayedBefore is what rejects names the server has never
     * seen.
     */
    private OfflinePlayer getPlayer(String name) throws InvalidArgumentException {
        OfflinePlayer player = plugin.getServer().getOfflinePlayer(name);
        if (!player.hasPlayedBefore()) throw new InvalidArgumentException(String.format(plugin.getLanguage().getCapitalized("command.ticket.error.unknown_player", ChatColor.RED), name));
        return player;
    }

    private Priority getPriority(String name) throws InvalidArgumentException {
        try {
            // Upper-casing makes the match case-insensitive; any other name, such as URGENT,
            // throws IllegalArgumentException, which is turned into the usage error.
            return Priority.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new InvalidArgumentException(plugin.getLanguage().getCapitalized("command.ticket.error.invalid_priority", ChatColor.RED));
        }
    }

    /**
     * @return The player's name, or the UUID where no name is found
     */
    private static String getName(UUID id) {
        // Used for creator and assignee names, which may belong to offline players.
        String name = Utils.getPlayerName(id);
        return name == null ? id.toString() : name;
    }

    private static void send(CommandSender sender, String... lines) {
        // Each line is run through formatMessage, the same formatting the reminders use.
        for (String line : lines) sender.sendMessage(HelpTickets.formatMessage(line, false));
    }

}
