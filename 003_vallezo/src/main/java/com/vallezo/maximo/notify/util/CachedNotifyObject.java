/*
 * A mutable tree node that describes an object by its name, relationship and parent name, holding
 * a list of attributes and a list of child nodes. The copy constructor, and clone through it,
 * builds a deep copy: each attribute is copied with CachedNotifyAttribute's copy constructor, and
 * each child is copied recursively. The getters return the live lists, and the setters store the
 * caller's lists without copying.
 */
package com.vallezo.maximo.notify.util;

import java.util.ArrayList;
import java.util.List;

/**
* Cached notification object information
* 
*/
public class CachedNotifyObject {
	private String objectName;
	private String relationship;
	private String parent;
	
	private List<CachedNotifyAttribute> attributes = new ArrayList<CachedNotifyAttribute>();
	private List<CachedNotifyObject> children = new ArrayList<CachedNotifyObject>();
	
	/**
	 * A null original yields a node with null names and two empty lists. A null list in the
	 * original is skipped, leaving the copy's list empty.
	 */
	public CachedNotifyObject(CachedNotifyObject original) {
		if (original != null) {
			this.objectName = original.getObjectName();
			this.relationship = original.getRelationship();
			this.parent = original.getParent();
			
			List<CachedNotifyAttribute> origAttributes = original.getAttributes();
			if (origAttributes != null) {
				for (CachedNotifyAttribute origAttribute : origAttributes) {
					this.attributes.add(new CachedNotifyAttribute(origAttribute));
				}
			}
			
			List<CachedNotifyObject> origChildren = original.getChildren();
			if (origChildren != null) {
				for (CachedNotifyObject origChild : origChildren) {
					// Recursion goes as deep as the tree, and each level gets its own new list
					// instances.
					this.children.add(new CachedNotifyObject(origChild));
				}
			}
		}
	}
	
	public CachedNotifyObject(String objectName) {
		this(objectName, null, null);
	}
	
	public CachedNotifyObject(String objectName, String relationship, String parent) {
		this.objectName = objectName;
		this.relationship = relationship;
		this.parent = parent;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public List<CachedNotifyAttribute> getAttributes() {
		return attributes;
	}

	public void addAttribute(CachedNotifyAttribute attribute) {
		this.attributes.add(attribute);
	}
	
	public void setAttributes(List<CachedNotifyAttribute> attributes) {
		// The caller's list is kept by reference, so later addAttribute calls append to that list.
		// Passing null makes addAttribute throw NullPointerException.
		this.attributes = attributes;
	}
	
	public List<CachedNotifyObject> getChildren() {
		return children;
	}
	
	public void addChild(CachedNotifyObject child) {
		this.children.add(child);
	}

	public void setChildren(List<CachedNotifyObject> children) {
		this.children = children;
	}

	@Override
	public CachedNotifyObject clone() {
		// This builds a new node through the deep-copy constructor instead of calling
		// Object.clone, so Cloneable is not required.
		return new CachedNotifyObject(this);
	}
}
