/*
 * Builds paged chat listings of tickets from the `tickets` table, lists the tickets a player has
 * not yet been notified about, and deletes old archived tickets. The two listing methods share one
 * shape: build an optional filter clause, run a COUNT query to work out the page count and check
 * the requested page, then run the same filter with LIMIT/OFFSET and format each row as a coloured
 * "#id: STATUS" line under a header. Active means status OPEN or IN_PROGRESS, and archived means
 * any other status. Each method takes its own connection from the plugin's data source and closes
 * it before returning. ArchiveRemover is a Runnable that calls deleteArchivedTickets when the
 * archive_tickets config flag is false.
 */
package com.pelmedex.helptickets.ticket;

import com.pelmedex.helptickets.HelpTickets;
import com.pelmedex.helptickets.ticket.Ticket.Priority;
import com.pelmedex.helptickets.ticket.Ticket.Status;
import com.pelmedex.utils.command.exceptions.CommandException;
import com.pelmedex.utils.command.exceptions.InvalidArgumentException;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.UUID;

import org.bukkit.ChatColor;

/**
 * Manages stuff related to tickets.
 */
public class TicketManager
{
	/**
	 * Num of tickets to show per page.
	 */
	public static final int TICKETS_PER_PAGE = 9;

	/**
	 * Get the list of active tickets.
	 *
	 * @param page
	 *            The page number that the user requested, starting at 1
	 * @return String[] of the page.
	 */
	public static String[] listActiveTickets(UUID creator_id, UUID assignee_id, String phrase, int page, Priority priority) throws CommandException, SQLException
	{
		// The try-with-resources closes the connection on every exit, including the
		// InvalidArgumentException thrown for a bad page number below.
		try (Connection db = HelpTickets.getDataSource().getConnection())
		{
			// Check to ensure that this page is not too low.
			if (page < 1)
				throw new InvalidArgumentException(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.page_too_low", ChatColor.RED));

			StringBuilder selector_builder = new StringBuilder();
			// A single leading " AND" joins the filters to the status condition, and each later
			// filter adds its own " AND" only if an earlier filter was written. For example,
			// creator and priority give " AND `creator_id`=? AND `priority`=?".
			if(creator_id != null || assignee_id != null || phrase != null || priority != null)
				selector_builder.append(" AND");

			if(creator_id != null)
				selector_builder.append(" `creator_id`=?");
			if(assignee_id != null) {
				if(creator_id != null)
					selector_builder.append(" AND");
				selector_builder.append(" `assignee_id`=?");
			}
			if(phrase != null) {
				if(creator_id != null || assignee_id != null)
					selector_builder.append(" AND");
				// The phrase is bound to LIKE as given, so the caller must include any % wildcards
				// or only exact text will match.
				selector_builder.append(" `message` LIKE ?");
			}
			if(priority != null) {
				if(creator_id != null || assignee_id != null || phrase != null)
					selector_builder.append(" AND");
				// Priority is compared by ordinal, so the column holds the enum's position as an
				// integer.
				selector_builder.append(" `priority`=?");
			}

			PreparedStatement stmt = null;
			ResultSet rs = null;
			int num_pages;
			try
			{
				// Get number of pages
				stmt = db.prepareStatement("SELECT COUNT(*) FROM `tickets` WHERE (`status`=? OR `status`=?)" + selector_builder.toString());
				// Placeholders 1 and 2 are always the two statuses, and the filter values follow
				// from index 3. They are bound in the same order the clauses were appended, and a
				// different order would bind values to the wrong columns.
				stmt.setString(1, Status.OPEN.name());
				stmt.setString(2, Status.IN_PROGRESS.name());
				int arg_index = 3;
				if(creator_id != null) {
					stmt.setString(arg_index++, creator_id.toString());
				}
				if(assignee_id != null) {
					stmt.setString(arg_index++, assignee_id.toString());
				}
				if(phrase != null) {
					stmt.setString(arg_index++, phrase);
				}
				if(priority != null) {
					// There is no increment here because priority is always the last placeholder.
					stmt.setInt(arg_index, priority.ordinal());
				}
				rs = stmt.executeQuery();
				// COUNT(*) always returns exactly one row, so the result of next() is not checked.
				rs.next();
				long num_tickets = rs.getLong(1);

				// An empty result is reported as a single info line rather than as a page-too-high
				// error.
				if (num_tickets == 0)
				{
					return new String[]
					{
						HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.no_open_tickets", ChatColor.AQUA)
					};
				}

				// Rounds up so a partial page counts as a full page. For example, 19 tickets gives
				// ceil(19 / 9.0) = 3 pages, and 18 tickets gives 2.
				num_pages = (int) Math.ceil(num_tickets / (double) TICKETS_PER_PAGE);

				if (page > num_pages)
				{
					// The page count is formatted into the error message so the user can see the
					// highest valid page.
					throw new InvalidArgumentException(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.page_too_high", ChatColor.RED), num_pages));
				}
			}
			finally
			{
				// The variables are reset to null because the fetch step below reuses them, and
				// its finally block would otherwise close the count query's objects a second time.
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}

			// Retrieve tickets
			try
			{
				// LIMIT and OFFSET are built from integers rather than bound as parameters. For
				// example, page 3 gives OFFSET 18. Rows are sorted by priority ordinal, then by
				// id.
				stmt = db.prepareStatement(
						"SELECT `id`, `status`, `priority`" +
						" FROM `tickets`" +
						" WHERE (`status`=? OR `status`=?)" + selector_builder.toString() +
						" ORDER BY `priority` ASC, `id` ASC" +
						" LIMIT " + TICKETS_PER_PAGE + " OFFSET " + ((page - 1) * TICKETS_PER_PAGE));
				stmt.setString(1, Status.OPEN.name());
				stmt.setString(2, Status.IN_PROGRESS.name());
				int arg_index = 3;
				if(creator_id != null) {
					stmt.setString(arg_index++, creator_id.toString());
				}
				if(assignee_id != null) {
					stmt.setString(arg_index++, assignee_id.toString());
				}
				if(phrase != null) {
					stmt.setString(arg_index++, phrase);
				}
				if(priority != null) {
					stmt.setInt(arg_index, priority.ordinal());
				}
				rs = stmt.executeQuery();

				LinkedList<String> output = new LinkedList<>();
				// The header line takes the current page and the total page count as its two
				// format arguments.
				output.add(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.list.message", ChatColor.AQUA), page, num_pages));

				while (rs.next())
				{
					long id = rs.getLong(1);
					Status status = Status.valueOf(rs.getString(2));
					// The priority parameter is reused to hold each row's priority. Its filter
					// value has already been bound. The stored ordinal is mapped back through
					// values().
					priority = Priority.values()[rs.getInt(3)];
					output.add(priority.getColor() + "#" + id + ": " + status.getColor() + status.name());
				}
				// If only the header is present, no rows came back even though the count was
				// non-zero, which can happen when tickets change between the two queries.
				if (output.size() == 1)
				{
					return new String[]
					{
						HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.no_open_tickets", ChatColor.AQUA)
					};
				}

				return output.toArray(new String[0]);
			}
			finally
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			}
		}
	}

	/**
	 * Get the list of archived tickets.
	 *
	 * @param page
	 *            The page number that the user requested, starting at 1
	 * @return String[] of the page.
	 */
	public static String[] listArchivedTickets(UUID creator_id, UUID assignee_id, String phrase, int page, Priority priority) throws CommandException, SQLException
	{
		try (Connection db = HelpTickets.getDataSource().getConnection())
		{
			// Check to ensure that this page is not too low.
			if (page < 1)
				throw new InvalidArgumentException(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.page_too_low", ChatColor.RED));

			StringBuilder selector_builder = new StringBuilder();
			if(creator_id != null || assignee_id != null || phrase != null || priority != null)
				selector_builder.append(" AND");

			if(creator_id != null)
				selector_builder.append(" `creator_id`=?");
			if(assignee_id != null) {
				if(creator_id != null)
					selector_builder.append(" AND");
				selector_builder.append(" `assignee_id`=?");
			}
			if(phrase != null) {
				if(creator_id != null || assignee_id != null)
					selector_builder.append(" AND");
				selector_builder.append(" `message` LIKE ?");
			}
			if(priority != null) {
				if(creator_id != null || assignee_id != null || phrase != null)
					selector_builder.append(" AND");
				selector_builder.append(" `priority`=?");
			}

			ResultSet rs = null;
			PreparedStatement stmt = null;
			int num_pages;

			// Get number of pages
			try
			{
				// Archived tickets are those whose status is neither OPEN nor IN_PROGRESS. Because
				// both conditions are ANDed, the appended filters need no surrounding parentheses.
				stmt = db.prepareStatement("SELECT COUNT(*) FROM `tickets` WHERE `status`!=? AND `status`!=?" + selector_builder.toString());
				stmt.setString(1, Status.OPEN.name());
				stmt.setString(2, Status.IN_PROGRESS.name());
				int arg_index = 3;
				if(creator_id != null) {
					stmt.setString(arg_index++, creator_id.toString());
				}
				if(assignee_id != null) {
					stmt.setString(arg_index++, assignee_id.toString());
				}
				if(phrase != null) {
					stmt.setString(arg_index++, phrase);
				}
				if(priority != null) {
					stmt.setInt(arg_index, priority.ordinal());
				}
				rs = stmt.executeQuery();
				rs.next();
				long num_tickets = rs.getLong(1);

				if (num_tickets == 0)
				{
					return new String[]
					{
						HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.no_archived_tickets", ChatColor.RED)
					};
				}

				// Uses the same rounding as the active listing. For example, 10 archived tickets
				// gives 2 pages.
				num_pages = (int) Math.ceil(num_tickets / (double) TICKETS_PER_PAGE);

				if (page > num_pages)
				{
					throw new InvalidArgumentException(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.page_too_high", ChatColor.RED), num_pages));
				}
			}
			finally
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}

			// Retrieve tickets
			try
			{
				// Uses the same filter and paging as the count query, so the offset always falls
				// within the page range just checked.
				stmt = db.prepareStatement(
						"SELECT `id`, `status`, `priority`" +
						" FROM `tickets`" +
						" WHERE `status`!=? AND `status`!=?" + selector_builder.toString() +
						" ORDER BY `priority` ASC, `id` ASC" +
						" LIMIT " + TICKETS_PER_PAGE + " OFFSET " + ((page - 1) * TICKETS_PER_PAGE));
				stmt.setString(1, Status.OPEN.name());
				stmt.setString(2, Status.IN_PROGRESS.name());
				int arg_index = 3;
				if(creator_id != null) {
					stmt.setString(arg_index++, creator_id.toString());
				}
				if(assignee_id != null) {
					stmt.setString(arg_index++, assignee_id.toString());
				}
				if(phrase != null) {
					stmt.setString(arg_index++, phrase);
				}
				if(priority != null) {
					stmt.setInt(arg_index, priority.ordinal());
				}
				rs = stmt.executeQuery();

				LinkedList<String> output = new LinkedList<>();
				output.add(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.archive.message", ChatColor.AQUA), page, num_pages));

				while (rs.next())
				{
					long id = rs.getLong(1);
					Status status = Status.valueOf(rs.getString(2));
					// As in the active listing, the loop overwrites the priority argument with
					// each row's stored ordinal.
					priority = Priority.values()[rs.getInt(3)];
					output.add(priority.getColor() + "#" + id + ": " + status.getColor() + status.name());
				}
				if (output.size() == 1)
				{
					return new String[]
					{
						HelpTickets.getInstance().getLanguage().getCapitalized("command.ticket.error.no_archived_tickets", ChatColor.AQUA)
					};
				}

				return output.toArray(new String[0]);
			}
			finally
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			}
		}
	}
	
	/**
	 * Get array of updated tickets for player to see upon joining server
	 * 
	 * @param uuid
	 * 			  The UUID of the player to check updated tickets for
	 * @return String[] of the lines to show, or null if there are no updated tickets.
	 */
	public static String[] getUpdatedTickets(UUID uuid) throws SQLException
	{
		// Selects the ids of this creator's tickets whose creator_notified column is 0. This
		// method only reads the flag and never resets it.
		try (Connection db = HelpTickets.getDataSource().getConnection())
		{
			ResultSet rs = null;
			PreparedStatement stmt = null;
			try
			{
				// Retrieve tickets
				stmt = db.prepareStatement("SELECT `id` FROM `tickets` WHERE `creator_id`=? AND `creator_notified`=0");
				stmt.setString(1, uuid.toString());
				rs = stmt.executeQuery();

				LinkedList<String> output = new LinkedList<>();
				// The header is added first, so a size of 1 after the loop means no ticket ids
				// were added.
				output.add(HelpTickets.getInstance().getLanguage().getCapitalized("ticket.updated.message1", ChatColor.AQUA));

				while (rs.next())
				{
					long id = rs.getLong(1);
					output.add(ChatColor.YELLOW  + "#" + id);
				}
				if (output.size() == 1)
				{
					// Returns null rather than an empty array, so a caller can skip sending a
					// message when there is nothing new.
					return null;
				}
				// The closing line is added only when at least one ticket id was listed.
				output.add(HelpTickets.getInstance().getLanguage().getCapitalized("ticket.updated.message2", ChatColor.AQUA));

				return output.toArray(new String[0]);
			}
			finally
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			}
		}
	}

	/**
	 * Deletes archived tickets that are past the time limit (defined in the config)
	 * @return The number of deleted tickets
	 * @throws SQLException
	 */
	public static int deleteArchivedTickets() throws SQLException
	{
		// A HikariDataSource is treated as MySQL, and any other data source gets the date
		// expression in the other branch. The choice decides which SQL date syntax is used.
		boolean mysql = HelpTickets.getDataSource() instanceof HikariDataSource;
		try (Connection db = HelpTickets.getDataSource().getConnection())
		{
			PreparedStatement stmt = null;
			try
			{
				// In both forms the ? is a number of days. MySQL subtracts an interval from NOW(),
				// while the other form subtracts days from the Julian day number of today's date.
				String time_sub = mysql ? "(NOW() - INTERVAL ? DAY)" : "DATE(JULIANDAY(DATE('now')) - ?)";
				// Only archived tickets, meaning those with a status other than OPEN or
				// IN_PROGRESS, whose last_updated is before the cutoff are deleted.
				stmt = db.prepareStatement("DELETE FROM `tickets` WHERE `status` != ? AND `status` != ? AND `last_updated` < " + time_sub);
				stmt.setString(1, Status.OPEN.name());
				stmt.setString(2, Status.IN_PROGRESS.name());
				// The day count comes from the keep_tickets_for config node, with 5 passed as the
				// default.
				stmt.setInt(3, HelpTickets.getInstance().getJsonConfig().getNode("keep_tickets_for", int.class, 5));
				
				// Returns the number of deleted rows, which ArchiveRemover uses to decide whether
				// to log.
				return stmt.executeUpdate();
			}
			finally
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
		}
	}
	
	/**
	 * Task that will remove archived tickets according to the archived ticket expiration time
	 */
	public static class ArchiveRemover implements Runnable
	{
		@Override
		public void run() 
		{
			// Purging runs only when archive_tickets is false. Because the default is true,
			// nothing is deleted unless the config turns archiving off.
			if(!HelpTickets.getInstance().getJsonConfig().getNode("archive_tickets", boolean.class, true))
			{
				try
				{
					int removed = deleteArchivedTickets();
					// Nothing is logged when no rows were deleted, so a run with nothing to purge
					// leaves no log entry.
					if(removed > 0)
						HelpTickets.getInstance().getLogger().info(String.format(HelpTickets.getInstance().getLanguage().getCapitalized("ticket.archive.purge", ChatColor.RED), removed));
				} catch (SQLException e)
				{
					// The SQLException is printed and not rethrown, so a failed purge does not
					// throw out of run().
					e.printStackTrace();
				}
			}
		}
	}
}
