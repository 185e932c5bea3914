package com.vallezo.maximo.notify.xml;

import com.vallezo.maximo.notify.commands.Command;
import com.vallezo.maximo.notify.util.ISO8601Formatter;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A notification sent to a device: its id, name, sequence, last update, content and, when asked
 * for, its commands. Each command is written as its own root element ("command"), so the context
 * must be given the command classes.
 */
@XmlRootElement(name="notification", namespace="http://www.vallezo.com/maximo/notify")
@XmlType(propOrder={"notificationId", "name", "sequence", "lastUpdate", "content", "commands"}, namespace="http://www.vallezo.com/maximo/notify")
public class Notification {

	private long notificationId;
	private String name = null;
	private long sequence;
	private String lastUpdate = null;
	private NotificationContent content = null;
	// Stays null until the first command, so the <commands> wrapper is left out without commands.
	private List<Command> commands = null;

	public Notification() {
	}

	@XmlElement(name="notificationid", namespace="http://www.vallezo.com/maximo/notify")
	public long getNotificationId() {
		return notificationId;
	}
	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}
	@XmlElement(name="name", namespace="http://www.vallezo.com/maximo/notify")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlElement(name="sequence", namespace="http://www.vallezo.com/maximo/notify")
	public long getSequence() {
		return sequence;
	}
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	@XmlElement(name="lastupdate", namespace="http://www.vallezo.com/maximo/notify")
	public String getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	// Stored as ISO 8601 text; a null date leaves the element out.
	public void setLastUpdateDate(Date lastUpdate) {
		this.lastUpdate = lastUpdate == null ? null : ISO8601Formatter.format(lastUpdate);
	}
	@XmlElement(name="content", namespace="http://www.vallezo.com/maximo/notify")
	public NotificationContent getContent() {
		return content;
	}
	public void setContent(NotificationContent content) {
		this.content = content;
	}
	@XmlElementWrapper(name="commands", namespace="http://www.vallezo.com/maximo/notify")
	@XmlAnyElement(lax=true)
	public List<Command> getCommands() {
		return commands;
	}
	public void setCommands(List<Command> commands) {
		this.commands = commands;
	}
	public void addCommand(Command command) {
		if (commands == null)
			commands = new LinkedList<Command>();
		commands.add(command);
	}
}
