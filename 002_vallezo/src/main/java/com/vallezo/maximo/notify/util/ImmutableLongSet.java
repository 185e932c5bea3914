package com.vallezo.maximo.notify.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * A high-performance implementation of an immutable set of 64-bit primitive longs. 
 * Set values are stored in a sorted array of primitive longs.
 * Provides set operations such as union, intersection and minus without conversion to Object types.
 * <strong>Note:</strong> Unlike most standard Java collections, this class is NOT Serializable.
 * @see java.util.Set
 */
public class ImmutableLongSet implements Iterable<Long> {
	
	/**
	 * Internal store of primitive longs that we consider to be our set. This must be sorted numerically and contain only unique values. 
	 * @see java.util.Arrays
	 */
	@NotNull private final long[] sortedUniqueArray;
	
	/** Initialize a new ImmutableLongSet with the given (valid!) array of values. The given array must not be modified after this call. */
	protected ImmutableLongSet(@NotNull long[] sortedUniqueArray) {
		// The array is kept without copying, so the caller gives up ownership of it. Every lookup
		// and merge below relies on it being sorted ascending with no repeats.
		this.sortedUniqueArray = sortedUniqueArray;
	}
	
	/** @see java.util.Set#contains(Object) */
	public boolean contains(long value) {
		// binarySearch returns a negative insertion point when the value is absent. Its answer is
		// only meaningful because the array is sorted.
		return Arrays.binarySearch(sortedUniqueArray, value) >= 0;
	}
	
	/** @see java.util.Set#size() */
	public long size() {
		return sortedUniqueArray.length;
	}
	
	/** @see java.util.Set#isEmpty() */
	public boolean isEmpty() {
		return sortedUniqueArray.length < 1;
	}
	
	/** @see java.util.Set#toArray() */
	public long[] asArray() {
		// A copy is returned so callers cannot reorder or duplicate values in the internal array.
		return Arrays.copyOf(sortedUniqueArray, sortedUniqueArray.length);
	}
	
	/** Return a new ImmutableLongSet containing all values in <strong>this</strong> plus all values from the <strong>other</strong> set. 
	 * @see java.util.Set#addAll(java.util.Collection) */
	public ImmutableLongSet union(ImmutableLongSet other) {
		long[] thisArray = sortedUniqueArray, thatArray = other.sortedUniqueArray;
		int thisIdx=0, thatIdx=0; // Index reference
		
		// With one side empty, the other side's array is reused as is. No method ever writes to
		// the array, so instances can share it.
		if (thisArray.length < 1) {
			return new ImmutableLongSet(thatArray);
		}
		
		if (thatArray.length < 1) {
			return new ImmutableLongSet(thisArray); 
		}
		
		// 1024 is the chunk size, not a limit; the accumulator grows by whole chunks.
		LongAccumulator mergedList = new LongAccumulator(1024);
		
		// Merge of two sorted runs, always taking the smaller head. Example: {1,3,5} with {3,4}
		// gives 1, 3 (once), 4, 5.
		while (thisIdx < thisArray.length) {
			if (thatIdx < thatArray.length) {
				// Both lists have values, we need to choose the smaller one because the other will still be around next time.
				if (thisArray[thisIdx] < thatArray[thatIdx]) {
					mergedList.add(thisArray[thisIdx]);
					thisIdx++;
				} else if (thisArray[thisIdx] > thatArray[thatIdx]) {
					mergedList.add(thatArray[thatIdx]);
					thatIdx++;
				} else {
					// Equal heads are emitted once and both sides advance, which keeps the result
					// free of duplicates.
					mergedList.add(thisArray[thisIdx]);
					thisIdx++;
					thatIdx++;
				}
			} else {
				// that is empty, we need to consume a value from this so we can be done.
				mergedList.add(thisArray[thisIdx]);
				thisIdx++;
			}
		}
		
		// If we get here, this must be empty - so consume all values from that until that is empty too.
		while(thatIdx < thatArray.length)
			mergedList.add(thatArray[thatIdx++]);
		
		// Values were added in ascending order, so a plain flush already gives a sorted, unique
		// array.
		return new ImmutableLongSet(mergedList.flushToArray());
	}
	
	/** Return a new ImmutableLongSet containing values present/common in <strong>this</strong> AND the <strong>other</strong> set. 
	 * @see java.util.Set#retainAll(java.util.Collection) */
	public ImmutableLongSet intersection(ImmutableLongSet other) {
		long[] thisArray = sortedUniqueArray, thatArray = other.sortedUniqueArray;
		int thisIdx=0, thatIdx=0; // Index reference
		
		if (thisArray.length < 1) {
			// Intersecting with an empty set is empty, so the empty array itself is reused.
			return new ImmutableLongSet(thisArray);
		}
		
		if (thatArray.length < 1) {
			return new ImmutableLongSet(thatArray); 
		}
		
		LongAccumulator mergedList = new LongAccumulator(1024);
		
		// Once either side is exhausted no further common values can exist.
		while ((thisIdx < thisArray.length) && (thatIdx < thatArray.length)) {
			if (thatArray[thatIdx]<thisArray[thisIdx]) {
				// that counter must be the lower one, so we can just continue to the next one
				thatIdx++;
			} else if (thisArray[thisIdx] < thatArray[thatIdx]) {
				// this counter must be the lower one, so we can just continue to the next one
				thisIdx++;
			} else {
				// We have a common number, so we can stick it in and move on.
				mergedList.add(thisArray[thisIdx]);
				thisIdx++;
				thatIdx++;
			}
		}
		
		// We have run out of one set, so there can be no other common numbers.
		return new ImmutableLongSet(mergedList.flushToArray());
	}
	
	/** Return a new ImmutableLongSet containing values present <strong>this</strong> but NOT in the <strong>other</strong> set. 
	 * @see java.util.Set#removeAll(java.util.Collection) */
	public ImmutableLongSet minus(ImmutableLongSet other) {
		long[] thisArray = sortedUniqueArray, thatArray = other.sortedUniqueArray;
		int thisIdx=0, thatIdx=0; // Index reference
				
		// Removing nothing leaves this set unchanged, so its array is shared.
		if (thatArray.length < 1) {
			return new ImmutableLongSet(thisArray);
		}
		
		if (thisArray.length < 1) {
			return new ImmutableLongSet(thisArray); 
		}
		
		LongAccumulator mergedList = new LongAccumulator(1024);
		
		// Example: {1,3,5,7} minus {3,6}. 1 is kept, 3 is dropped, 5 is kept (5 < 6), 6 is passed
		// over, and the tail loop keeps 7.
		while ((thisIdx < thisArray.length) && (thatIdx < thatArray.length)) {
			// If this is lower than that, then this is by definition not in that and should be in the result.
			if (thatArray[thatIdx]<thisArray[thisIdx]) {
				// that counter must be the lower one, so we can just continue to the next one
				thatIdx++;
			} else if (thisArray[thisIdx] < thatArray[thatIdx]) {
				// this counter must be the lower one, so we can just *capture* it and move to the next one.
				mergedList.add(thisArray[thisIdx]);
				thisIdx++;
			} else {
				// We have a found a match in that, so skip it in this and move on.
				thisIdx++;
				thatIdx++;
			}
		}
		
		// Add all the remaining this values, because they will all be bigger than the last that by definition!
		while (thisIdx < thisArray.length) {
			mergedList.add(thisArray[thisIdx]);
			thisIdx++;
		}
		
		return new ImmutableLongSet(mergedList.flushToArray());
	}
	
	/** @see java.util.Set#iterator() */
	@Override
	public Iterator<Long> iterator() {
		// Each value is boxed to a Long as it is returned.
		return new LongIterator();
	}
	
	/** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		if (sortedUniqueArray.length == 0) {
			return String.format("%1$s(empty)", getClass().getSimpleName());
		} else {	
			// Because the array is sorted, the first and last entries are the minimum and maximum.
			return String.format("%1$s(%2$d values, from %3$d to %4$d)", getClass().getSimpleName(), sortedUniqueArray.length, sortedUniqueArray[0], sortedUniqueArray[sortedUniqueArray.length-1]);
		}	
	}
	
	/** A utility class to assemble an ImmutableLongSet from loosely ordered and duplicated primitive longs. */
	public static class Builder {
		private final LongAccumulator valueAccumulator;
		
		public Builder() {
			this(1024);
		}
		public Builder(int chunkSize) {
			valueAccumulator = new LongAccumulator(chunkSize);
		}
		
		public void add(long value) {
			valueAccumulator.add(value);
		}
		
		public ImmutableLongSet build() {
			// The values are sorted and duplicates removed here. The accumulator is flushed, so
			// this builder must not be added to or built again.
			return new ImmutableLongSet(valueAccumulator.flushToUniqueSortedArray());
		}
	}
	
	/** A simple iterator over the set's values, such that the Iterator works as expected in Java's for syntax. */
	private class LongIterator implements Iterator<Long> {
		int idx = 0; // Offset within the sortedUniqueArray.

		@Override
		public boolean hasNext() {
			return idx < sortedUniqueArray.length;
		}

		@Override
		public Long next() {
			if (idx < sortedUniqueArray.length) {
				return sortedUniqueArray[idx++];
			} else {
				throw new NoSuchElementException("End of stream");
			}
		}

		/** @see java.util.Iterator#remove() */
		@Override
		public void remove() {
			// The set is immutable, so removal through the iterator is refused.
			throw new UnsupportedOperationException("remove");
		}
	}
}
