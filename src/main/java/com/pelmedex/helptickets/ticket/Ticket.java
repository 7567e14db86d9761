package com.pelmedex.helptickets.ticket;

import com.pelmedex.helptickets.HelpTickets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.bukkit.ChatColor;

/**
 * A support ticket, as a row of the tickets table.
 */
public class Ticket
{
	public enum Status
	{
		OPEN(ChatColor.GREEN), IN_PROGRESS(ChatColor.YELLOW), CLOSED(ChatColor.GRAY);

		private final ChatColor color;

		Status(ChatColor color)
		{
			this.color = color;
		}

		public ChatColor getColor()
		{
			return color;
		}
	}

	/**
	 * Most urgent first, because lists order by the ordinal.
	 */
	public enum Priority
	{
		HIGH(ChatColor.RED), NORMAL(ChatColor.GOLD), LOW(ChatColor.AQUA);

		private final ChatColor color;

		Priority(ChatColor color)
		{
			this.color = color;
		}

		public ChatColor getColor()
		{
			return color;
		}
	}

	/**
	 * last_updated is written as text in this format, which the SQLite purge compares with a date.
	 */
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public long id;
	public UUID creator_id;
	public UUID assignee_id;
	public String message;
	public Status status;
	public Priority priority;
	public boolean creator_notified;
	public Date last_updated;

	/**
	 * Stores a new open ticket of normal priority, of which its creator knows.
	 *
	 * @return The id of the new ticket
	 */
	public static long create(UUID creator_id, String message) throws SQLException
	{
		try (Connection db = HelpTickets.getDataSource().getConnection(); PreparedStatement stmt = db.prepareStatement("INSERT INTO `tickets` (`creator_id`, `message`, `status`, `priority`, `creator_notified`, `last_updated`) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS))
		{
			stmt.setString(1, creator_id.toString());
			stmt.setString(2, message);
			stmt.setString(3, Status.OPEN.name());
			stmt.setInt(4, Priority.NORMAL.ordinal());
			stmt.setBoolean(5, true);
			stmt.setString(6, new SimpleDateFormat(DATETIME_FORMAT).format(new Date()));
			stmt.executeUpdate();
			try (ResultSet rs = stmt.getGeneratedKeys())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/**
	 * @return The ticket with that id, or null if there is none
	 */
	public static Ticket load(long id) throws SQLException
	{
		try (Connection db = HelpTickets.getDataSource().getConnection(); PreparedStatement stmt = db.prepareStatement("SELECT `creator_id`, `assignee_id`, `message`, `status`, `priority`, `creator_notified`, `last_updated` FROM `tickets` WHERE `id`=?"))
		{
			stmt.setLong(1, id);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (!rs.next())
					return null;
				Ticket ticket = new Ticket();
				ticket.id = id;
				ticket.creator_id = UUID.fromString(rs.getString(1));
				ticket.assignee_id = rs.getString(2) == null ? null : UUID.fromString(rs.getString(2));
				ticket.message = rs.getString(3);
				ticket.status = Status.valueOf(rs.getString(4));
				ticket.priority = Priority.values()[rs.getInt(5)];
				ticket.creator_notified = rs.getBoolean(6);
				ticket.last_updated = new SimpleDateFormat(DATETIME_FORMAT).parse(rs.getString(7), new ParsePosition(0));
				return ticket;
			}
		}
	}

	/**
	 * Writes the assignee, status, priority and notification back.
	 *
	 * @param changed
	 *            true for a change by staff, which dates the ticket now and is to be told to its creator
	 */
	public void save(boolean changed) throws SQLException
	{
		if (changed)
		{
			creator_notified = false;
			last_updated = new Date();
		}
		try (Connection db = HelpTickets.getDataSource().getConnection(); PreparedStatement stmt = db.prepareStatement("UPDATE `tickets` SET `assignee_id`=?, `status`=?, `priority`=?, `creator_notified`=?, `last_updated`=? WHERE `id`=?"))
		{
			stmt.setString(1, assignee_id == null ? null : assignee_id.toString());
			stmt.setString(2, status.name());
			stmt.setInt(3, priority.ordinal());
			stmt.setBoolean(4, creator_notified);
			stmt.setString(5, new SimpleDateFormat(DATETIME_FORMAT).format(last_updated));
			stmt.setLong(6, id);
			stmt.executeUpdate();
		}
	}
}
