package com.vallezo.maximo.notify.util;

import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An appendable collection of longs which can be flushed to an array or iterated once.
 * LongAccumulator allocates a new long-block on-demand instead of resizing arrays. When reading,
 * values are read directly from our internal long arrays. */
public class LongAccumulator {
	/** Size of each chunk */
	private final int chunkSize;
	
	/** The total storage for complete and used chunks */
	private final Deque<long[]> chunkList;
	
	/** The final (active) chunk, which after flushing will be null */
	private long[] finalChunk;
	
	/** Offset in the finalChunk that indicates how many values it has */
	private int finalChunkIdx;
	
	/**
	 * Initialize a new Accumulator with the given starting values. 
	 */
	public LongAccumulator(long [] startingValues, int chunkSize) {
		// The starting values are appended in array order, exactly as separate add calls would.
		this(chunkSize);
		

		for (long n : startingValues) {
			add(n);
		}
	}
	
	
	/**
	 * Initialize a new, empty Accumulator with the given chunk size.
	 */
	public LongAccumulator(int chunkSize) {
		// Create the list for keeping track of all chunks, and add the final chunk immediately.
		chunkList = new LinkedList<long[]>();
		this.chunkSize = chunkSize;
		// A chunk exists from the start, so add never has to check for a missing chunk.
		finalChunk = new long[this.chunkSize];
		finalChunkIdx = 0;
		chunkList.addLast(finalChunk);
	}

	public void add(long value) {
		// A chunk that fills up is replaced at once. So between calls finalChunkIdx stays below
		// chunkSize, and the last list entry is always finalChunk, possibly empty.
		finalChunk[finalChunkIdx++] = value;
		if (finalChunkIdx == chunkSize) {
			// We have run out of space in the last chunk - we need to create a new chunk.
			finalChunk = new long[chunkSize];
			chunkList.addLast(finalChunk);
			// Set our offset back to the 0 of the new chunk
			finalChunkIdx = 0;
		}
	}
	

	/** Produce an iterator over the longs in the order they were added. The current instance MUST not be used again directly but only via the iterator, 
	 * otherwise your results may be undefined. */
	public Iterator<Long> flushToIterator() {
		// This consumes the accumulator; values come back in insertion order.
		return new SingleUseLongIterator(flushToPrimitiveIterator());
	}
	
	/** Produce a primitive iterator over the longs in the order they were added. The current instance MUST not be used again directly but only via the iterator, 
	 * otherwise your results may be undefined. */
	@NotNull
	private SingleUsePrimitiveLongIterator flushToPrimitiveIterator() {
		return new SingleUsePrimitiveLongIterator();
	}
	
	/** Convert the data added to this accumulator to a primitive array.
	 * This method empties the accumulator, so it must not be written to or read from again. 
	 * All values in the returned array will be in the same order as they were 'add'ed. */
	public long [] flushToArray() {
		// Drops the partly filled final chunk so every remaining entry is full. Example: chunkSize
		// 4 with 9 adds leaves 2 full chunks, and the count is 2*4+1 = 9.
		chunkList.removeLast();
		final int totalValueCount = (chunkList.size()*chunkSize) + finalChunkIdx;
		long [] result = new long [totalValueCount];
		
		// Now pull all the data from all the blocks.
		int destIdx = 0;
		long[] fullChunk;
		while ((fullChunk = chunkList.pollFirst()) != null) {
			for (int i=0; i<chunkSize; i++) {
				result[destIdx++] = fullChunk[i];
			}
		}
		
		// Also add the remaining data.
		for (int i=0; i<finalChunkIdx; i++) {
			result[destIdx++] = finalChunk[i];
		}
		
		// Null our references, just in case.
		finalChunk = null;
		
		
		// Checks that every full chunk and the final chunk's used values were copied.
		if (destIdx != totalValueCount) {
			throw new RuntimeException("Logic error; Counts do not match");
		}
		
		return result;
	}
	
	/** Call flushToArray() and then return the given array in sorted order. */
	public long [] flushToSortedArray() {
		long [] result = flushToArray();
		java.util.Arrays.sort(result);
		return result;
	}
	
	
	/** Call flushToSortedArray() and then copy the given array to a new array excluding any duplicates. */
	public long [] flushToUniqueSortedArray() {
		long [] source = flushToSortedArray(); 
		long [] dest = null;
		int destIdx = 0, sourceLength = source.length;
		long previousValue = 0, thisValue;
		for (int i=0;i < source.length; i++) {			
			thisValue = source[i];
			// The i > 0 guard keeps the initial previousValue of 0 from being taken as a duplicate
			// of a first value of 0.
			if ((i > 0) && (thisValue == previousValue)) {
				// The output is allocated only at the first duplicate, and the unique prefix is
				// copied into it. Example: [1,2,2,3] copies [1,2] at i=2, then appends 3, giving
				// [1,2,3].
				if (dest == null) {
					dest = new long[source.length];
					System.arraycopy(source, 0, dest, 0, i);
					destIdx = i;
				}
			} else {			
				if (dest != null) {
					dest[destIdx++] = thisValue;
				}
			}
			previousValue = thisValue;
		}
		
		// If we managed to get through without any duplicates, then we can just return the source (no point copying at all).
		long [] result;
		if (dest == null) {
			// Without duplicates the sorted array is returned directly, avoiding a copy.
			result = source;
		} else {
			source = null;
			// This trims the oversized buffer to the number of unique values.
			result = Arrays.copyOf(dest, destIdx);
		}
		
		return result;
	}
	
	/** The iterator internal representation, which is highly specific to LongAccumulator's internal state so should
	 * usually only be used once. */
	private class SingleUsePrimitiveLongIterator {
		@Nullable private long[] currentFullChunk;
		private int idx;
		
		public SingleUsePrimitiveLongIterator() {
				// Detach the final chunk from the list; it is read separately once the full chunks are exhausted.
				chunkList.removeLast();
				if (finalChunkIdx == 0) {
					finalChunk = null; // If there were no values dumped into the final chunk, there is nothing to read from it.
				}
				// This is null when there were no full chunks, so reading starts with the final
				// chunk.
				currentFullChunk = chunkList.pollFirst();
				idx = 0;
		}
		
		boolean hasNext() {
			return ((finalChunk != null) || (currentFullChunk != null));
		}
		
		public long next() {
			long nextValue;
			// If we still have full chunks, we can just read them; otherwise if we have value in our final chunk we can read that; otherwise we've finished.
			if (currentFullChunk != null) {
				nextValue = (currentFullChunk[idx++]);
				// idx goes back to 0 on every chunk switch, so the final chunk is also read from
				// its start.
				if (idx == chunkSize) {
					currentFullChunk = chunkList.pollFirst();
					idx = 0;
				}
			} else if (finalChunk != null) {
				nextValue = finalChunk[idx++];
				// finalChunkIdx is at least 1 here, because an empty final chunk was already
				// cleared in the constructor.
				if (idx == finalChunkIdx) {
					finalChunk = null;
				}
			} else {
				throw new NoSuchElementException("End of stream");
			}
			return nextValue;
		}
	}
	
	/** A simple iterator wrapper around SingleUsePrimitiveLongIterator, such that the Iterator works as expected in Java's for syntax. */
	private class SingleUseLongIterator implements Iterator<Long> {
		private SingleUsePrimitiveLongIterator wrappedItr;
		

		
		public SingleUseLongIterator(@NotNull SingleUsePrimitiveLongIterator wrappedItr) {
			super();
			this.wrappedItr = wrappedItr;
		}

		@Override
		public boolean hasNext() {
			return wrappedItr.hasNext();
		}
		
		@Override
		public Long next() {
			return wrappedItr.next();
		}
		
		/** @see java.util.Iterator#remove() */
		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove");
		}
	}
}
