/*
 * Steps through the StructureObjects of a StructureData by index, after the constructor calls
 * breakData on it once. remove detaches the current object's XML element from its parent, and skip
 * does that only for multi-object structures, raising an iface SKIP_TRANSACTION error otherwise.
 */
package com.vallezo.maximo.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jdom.Element;

import psdi.iface.mic.StructureData;
import psdi.iface.mic.StructureObject;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 *
 * An basic iterator that includes the ability to skip the current StructureObject
 * and remove it from the inbound StructureData instance (ie: if not needed)
 * 
 */
public class StructureDataIterator
        implements Iterator<StructureObject> {

    private final StructureData sd;

    private int index;

    private StructureObject currentElement;

    public StructureDataIterator(StructureData data) throws MXException {
        data.breakData();
        // Starting at -1 makes the first next read index 0; for an empty structure hasNext is
        // false at once.
        index = -1;
        sd = data;
    }

    public boolean hasNext() {
        return (index + 1) < sd.getSize();
    }

    public StructureObject next() {
        if ((index + 1) >= sd.getSize()) {
            throw new NoSuchElementException();
        }

        index++;
        currentElement = sd.getStructureObject(index);
        return currentElement;
    }

    public void remove() {
        if (currentElement == null) {
            throw new NoSuchElementException();
        }

        // The index is not changed here, so the following next still reads the index after the
        // current one.
        Element parent = (Element) currentElement.getCurrentData().getParent();
        parent.removeContent(currentElement.getCurrentData());
    }

    public void skip() throws MXException {
        if (sd.isMultiObjectStructure()) {
            remove();
        } else {
            throw new MXApplicationException("iface", "SKIP_TRANSACTION");
        }
    }

}
