/*
 * Holds one notify's id, number, where clause, main object tree and command list. Only notifyId is
 * final. The command list starts empty and can be appended to or replaced wholesale.
 */
package com.vallezo.maximo.notify.util;

import java.util.ArrayList;

/**
 * Cached Notify information
 * 
 */
public class CachedNotifyProfile {

	private final long notifyId;
	private String notifynum;
	private String whereClause;

	private ArrayList<CachedNotifyCommand> commands = new ArrayList<CachedNotifyCommand>();
	/**
	 * Neither the constructor nor the setter checks this value, so it may be null.
	 */
	private CachedNotifyObject mainObject = null;

	public CachedNotifyProfile(long notifyId, String notifynum, String whereClause, CachedNotifyObject mainObject) {
		this.notifyId = notifyId;
		this.notifynum = notifynum;
		this.whereClause = whereClause;
		this.mainObject = mainObject;
	}

	public long getNotifyId() {
		return notifyId;
	}

	public String getNotifynum() {
		return notifynum;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public ArrayList<CachedNotifyCommand> getCommands() {
		return commands;
	}

	public void setCommands(ArrayList<CachedNotifyCommand> commands) {
		// The given list is stored by reference, so later addCommand calls modify the caller's
		// list.
		this.commands = commands;
	}
	
	public void addCommand(CachedNotifyCommand command) {
		this.commands.add(command);
	}

	public CachedNotifyObject getMainObject() {
		return mainObject;
	}

	public void setMainObject(CachedNotifyObject mainObject) {
		this.mainObject = mainObject;
	}
}
