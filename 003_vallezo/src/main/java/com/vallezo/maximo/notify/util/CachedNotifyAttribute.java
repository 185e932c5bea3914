package com.vallezo.maximo.notify.util;

/**
 * Cached notification attribute information: the name and edit flag of one ISNOTIFYATTRIBUTE row.
 */
public class CachedNotifyAttribute {
	private final String name;
	private final boolean canEdit;

	public CachedNotifyAttribute(String name, boolean canEdit) {
		this.name = name;
		this.canEdit = canEdit;
	}

	public CachedNotifyAttribute(CachedNotifyAttribute original) {
		this(original.getName(), original.isCanEdit());
	}

	public String getName() {
		return name;
	}

	public boolean isCanEdit() {
		return canEdit;
	}
}
