package com.telmevia.brochure.galapagos.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Represents an iterator through a list of items. The iteration begins with the initially specified range and
 * subsequent calls to next() alternate between indices below and above that range, in an order given by the
 * traversal type.
 */
public class DpsIterator<T> implements Iterator<T>
{
	public enum TraversalType
	{
		OUTWARD_HIGH_INDEX_FIRST,
		OUTWARD_LOW_INDEX_FIRST
	}

	private final TraversalType _traversalType;
	private final List<T> _list;
	private final boolean _wrapsAround;
	private final int _firstInitialIndex; // The first initially specified index
	private final int _lastInitialIndex; // The last initially specified index
	private int _currentIndex = 0;
	private int _backwardCounter = 0;
	private int _forwardCounter = 0;
	private int _numIterations = 0;

	// The private constructor is used so that we can validate inputs before setting any final variables.
	private DpsIterator( List<T> list, int firstIndex, int lastIndex, TraversalType traversalType,
				boolean wrapsAround )
	{
		if ( list == null )
		{
			throw new IllegalArgumentException( "List must not be null" );
		}
		// An empty list is allowed; the range indices are only validated for a non-empty list.
		if ( !list.isEmpty() )
		{
			if ( firstIndex < 0 || firstIndex >= list.size() )
			{
				throw new IllegalArgumentException( "First index " + firstIndex +
						" is not contained within the list size " + list.size() );
			}
			if ( lastIndex < 0 || lastIndex >= list.size() )
			{
				throw new IllegalArgumentException( "Last index " + lastIndex +
						" is not contained within the list size " + list.size() );
			}
			if ( lastIndex < firstIndex )
			{
				throw new IllegalArgumentException( "Last index " + lastIndex +
						" must be greater than or equal to first index " + firstIndex );
			}
		}

		_firstInitialIndex = firstIndex;
		_lastInitialIndex = lastIndex;
		_list = list;

		// Both outward counters start at the edges of the initial range, so the first outward step
		// lands just outside it. With an empty list, hasNext() is false immediately because any
		// index is at or beyond size 0.
		_currentIndex = _backwardCounter = _firstInitialIndex;
		_forwardCounter = _lastInitialIndex;
		_traversalType = traversalType;
		_wrapsAround = wrapsAround;
	}

	/**
	 * Creates a new dps iterator for the specified list of items, starting at a single initial index.
	 *
	 * Note that the initial item is always first.
	 *
	 * @param list The list of items to be iterated through.
	 * @param initialIndex The initial index of the iteration.
	 * @param traversalType The traversal type which, when combined with the initial index, determines the order
	 * of items returned from that index.
	 * @param wrapsAround Whether or not the iterator should wrap to the opposite side of the list when the
	 * end is reached.
	 */
	public DpsIterator( List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround )
	{
		// A single initial index is a range whose first and last indices are the same.
		this( list, initialIndex, initialIndex, traversalType, wrapsAround );
	}

	/**
	 * Creates a new dps iterator for the specific range of items. The items of the initial range are returned first,
	 * in ascending order.
	 *
	 * Each index must be contained within the list and firstIndex must be less than or equal to lastIndex, unless the
	 * list is empty.
	 *
	 * @param list The list of items to be iterated through.
	 * @param firstIndex The first index of the initially specified iteration range.
	 * @param lastIndex The last index of the initially specified iteration range.
	 * @param traversalType The traversal type which, when combined with the initial range, determines the order
	 * of items returned from that range.
	 */
	public DpsIterator( List<T> list, int firstIndex, int lastIndex, TraversalType traversalType )
	{
		// Iteration over a range never wraps around the ends of the list.
		this( list, firstIndex, lastIndex, traversalType, false );
	}

	@Override
	public boolean hasNext()
	{
		// Setting _currentIndex to -1 or to size ends the iteration.
		return _currentIndex >= 0 && _currentIndex < _list.size();
	}

	@Override
	public T next()
	{
		T item = _list.get( _currentIndex );

		// Indices inside the initial range are returned in ascending order. Only after the last
		// index of the range does the outward alternation begin.
		if ( _currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex )
		{
			_currentIndex ++;
		}
		else
		{
			switch ( _traversalType )
			{
			case OUTWARD_LOW_INDEX_FIRST:
			case OUTWARD_HIGH_INDEX_FIRST:
			{
				// Stepping stops once more outward steps have been taken than the list has items.
				// In wrapping mode this limits how many times items repeat. In non-wrapping mode,
				// running off both ends produces an out-of-range index, which also ends the
				// iteration.
				_currentIndex = _numIterations > _list.size() ? -1 : getNextIndex();
			}
			break;
			default:
			{
				throw new UnsupportedOperationException( "Unsupported traversal type: " + _traversalType );
			}
			}
		}

		return item;
	}

	// Calculates and returns the next index in the sequence based on the current traversal type. If the calculated
	// index is outside the list then it will either wrap around to the other end (if it's set to wrap around) or
	// step once more in the opposite direction instead.
	private int getNextIndex()
	{
		int index = 0;
		switch ( _traversalType )
		{
		case OUTWARD_LOW_INDEX_FIRST:
		{
			// Even steps go below the range and odd steps go above it. For example, with range
			// 3..3, the order after 3 is 2, 4, 1, 5, and so on. The step counter is incremented
			// here, as a side effect of computing the index.
			index = _numIterations ++ % 2 == 0 ? -- _backwardCounter : ++ _forwardCounter;
		}
		break;
		case OUTWARD_HIGH_INDEX_FIRST:
		{
			index = _numIterations ++ % 2 == 0 ? ++ _forwardCounter : -- _backwardCounter;
		}
		break;
		default:
		{
			throw new UnsupportedOperationException( "Unsupported traversal type: " + _traversalType );
		}
		}

		// Without wrapping, a step off the low end takes the next high index instead. If that is
		// also out of range, hasNext() turns false.
		if ( index < 0 )
		{
			if ( _wrapsAround )
			{
				index += _list.size();
			}
			else
			{
				index = ++ _forwardCounter;
			}
		}
		else if ( index >= _list.size() )
		{
			if ( _wrapsAround )
			{
				// After wrapping, indices near the start of the list are revisited from the other
				// end. Items can be returned more than once before the step limit is reached.
				index %= _list.size();
			}
			else
			{
				index = -- _backwardCounter;
			}
		}

		return index;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException( "Remove is not implemented." );
	}

	/**
	 * Retrieves the index of the next item that would be returned from a call to next(). If hasNext() is false then
	 * -1 will be returned.
	 * @return The index of the next item.
	 */
	public int getIndexOfNextItem()
	{
		return hasNext() ? _currentIndex : -1;
	}

	/**
	 * Retrieves the distance of the next item. This is 0 if the index falls within the initial range. Otherwise it is
	 * the distance below or above the initial range. If hasNext() is false then -1 will be returned.
	 * @return 0 if the next item is within the initial range; distance below or above the initial range otherwise;
	 * or -1 if the iterator has been terminated.
	 */
	public int getDistanceOfNextItem()
	{
		int distance;
		if ( !hasNext() )
		{
			distance = -1;
		}
		else if ( _currentIndex < _firstInitialIndex )
		{
			// The distance is counted from the nearest edge of the initial range. For example,
			// with range 3..5, index 1 has distance 2 and index 7 also has distance 2.
			distance = _firstInitialIndex - _currentIndex;
		}
		else if ( _currentIndex > _lastInitialIndex )
		{
			distance = _currentIndex - _lastInitialIndex;
		}
		else
		{
			distance = 0;
		}
		return distance;
	}
}
