/*
 * Keeps a set of objects that are held only through weak references in a linked list, so the
 * garbage collector can clear values and they drop out of the set. Reads go through the inner
 * iterator or toValList, and both unlink cleared references as they walk, so size, contains and
 * isEmpty are linear scans that also prune the list. Uniqueness is enforced only in add, which
 * runs a contains scan with equals before wrapping the value. Most public methods synchronize on
 * the set instance, but iterator() and the iterator's own methods do not.
 */
package com.vallezo.maximo.notify.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A Simple Set using the GC's WeakReference concept:
 *
 * This class wraps all items in a WeakReference so that the garbage
 * collector can free up items that are no longer needed. Cleared
 * references are dropped from the underlying collection while it is
 * iterated. Uniqueness is checked on add by iterating the current values.
 *
 */
public class WeakReferenceSet<T> implements Set<T> {

    /**
     * Each added value is wrapped here once. An entry whose referent has been cleared stays in the
     * list until some scan unlinks it, and a linked list keeps those mid-walk removals cheap.
     */
    private final List<WeakReference<T>> weakRefs = new LinkedList<WeakReference<T>>();

    /**
     * Counts by walking the cleaning iterator, so cleared values are left out and pruned on the
     * way. The count can still fall later if the collector runs.
     */
    public synchronized int size() {
        int count = 0;
        WeakRefCleaningItr itr = iterator();
        while(itr.hasNext()) {
            itr.next();
            count++;
        }

        return count;
    }

    public synchronized boolean isEmpty() {
        return !iterator().hasNext();
    }

    public synchronized boolean contains(final Object target) {
        final WeakRefCleaningItr itr = iterator();
        while(itr.hasNext()) {
            final T val = itr.next();
            // The iterator never yields null, so calling equals on each value is fine. A null
            // target simply never matches.
            if(val.equals(target)) {
                return true;
            }
        }

        return false;
    }

    public @NotNull WeakRefCleaningItr iterator() {
        return new WeakRefCleaningItr();
    }

    /**
     * Copies the live values into a new list and unlinks cleared references as it goes. The list
     * holds strong references, so the toArray result cannot lose elements to the collector
     * afterwards.
     */
    private synchronized List<T> toValList() {
        final List<T> valList = new ArrayList<T>(weakRefs.size());
        final ListIterator<WeakReference<T>> itr = weakRefs.listIterator();
        while(itr.hasNext()) {
            final T val = itr.next().get();
            if(val == null) {
                itr.remove();
            } else {
                valList.add(val);
            }
        }

        return valList;
    }

    @NotNull
    public Object[] toArray() {
        final List<T> valList = toValList();
        return valList.toArray();
    }

    @NotNull
    public <T1> T1[] toArray(@NotNull final T1[] array) {
        final List<T> valList = toValList();
        return valList.toArray(array);
    }

    public synchronized boolean add(final T obj) {
        // Null is refused because a cleared WeakReference also reads as null. A value equal to one
        // already present returns false without being added, and the contains scan prunes the list
        // on the way.
        return obj != null && !contains(obj) && weakRefs.add(new WeakReference<T>(obj));
    }

    public synchronized boolean remove(final Object o) {
        final WeakRefCleaningItr itr = iterator();
        while(itr.hasNext()) {
            final T val = itr.next();
            if(val.equals(o)) {
                itr.remove();
                return true;
            }
        }

        return false;
    }

    public synchronized boolean containsAll(@NotNull final Collection<?> coll) {
        for(final Object obj : coll) {
            if(!contains(obj)) {
                return false;
            }
        }

        return true;
    }

    public synchronized boolean addAll(@NotNull final Collection<? extends T> coll) {
        boolean result = false;
        for(final T obj : coll) {
            // Each element goes through add, so nulls and duplicates are skipped. The result is
            // true if at least one element was added.
            result |= add(obj);
        }

        return result;
    }

    public synchronized boolean retainAll(@NotNull final Collection<?> c) {
        boolean result = false;
        final WeakRefCleaningItr itr = iterator();
        while(itr.hasNext()) {
            // next() runs before remove(), so the inner list iterator's last-returned entry is the
            // value just tested, and that entry is the one unlinked.
            if(!c.contains(itr.next())) {
                itr.remove();
                result = true;
            }
        }

        return result;
    }

    public synchronized boolean removeAll(@NotNull final Collection<?> coll) {
        boolean result = false;
        final WeakRefCleaningItr itr = iterator();
        while(itr.hasNext()) {
            final T val = itr.next();
            if(coll.contains(val)) {
                itr.remove();
                result = true;
            }
        }

        return result;
    }

    public synchronized void clear() {
        // Drops every reference, live or cleared.
        weakRefs.clear();
    }

    /**
     * Wraps the list iterator so that cleared references are skipped and unlinked. nextVal caches
     * a value fetched ahead by hasNext, and next hands it back without advancing the inner
     * iterator again.
     */
    private class WeakRefCleaningItr implements Iterator<T> {

        private ListIterator<WeakReference<T>> innerItr = weakRefs.listIterator();
        private T nextVal;

        public boolean hasNext() {
            // Look-ahead step: pulls the next live value through next(), which unlinks cleared
            // entries on the way. If only cleared entries remain, next throws, nextVal stays null,
            // and hasNext returns false.
            if(nextVal == null && innerItr.hasNext()) {
                try {
                    nextVal = next();
                } catch(NoSuchElementException x) {
                    nextVal = null;
                }
            }

            return nextVal != null;
        }

        public @NotNull T next() {
            if(nextVal != null) {
                final T result = nextVal;
                nextVal = null;

                return result;
            } else {
                while(innerItr.hasNext()) {
                    // get() returns null once the collector has cleared the referent. Such entries
                    // are unlinked here so later scans skip them.
                    final T val = innerItr.next().get();
                    if(val != null) {
                        return val;
                    }

                    // otherwise remove it
                    innerItr.remove();
                }

                throw new NoSuchElementException("No more values");
            }
        }

        /**
         * Removes the entry the inner iterator last returned. That is the value from the latest
         * next() as long as next() followed hasNext's look-ahead, which is the order every caller
         * here uses.
         */
        public void remove() {
            innerItr.remove();
        }
    }
}
