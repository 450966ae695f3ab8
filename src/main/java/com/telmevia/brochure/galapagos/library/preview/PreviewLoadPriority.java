package com.telmevia.brochure.galapagos.library.preview;

/**
 * Ordering for loading previews: priorities that compare lower load first. The reason for the
 * load decides first, then the order in which the priorities were generated.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

	/** Ordered by importance, the most important first **/
	public enum LoadReason {
		IN_VIEW,
		MEMORY_PRE_CACHE,
		DISK_PRE_CACHE
	}

	private final LoadReason _reason;
	private final long _sequenceNumber;

	private PreviewLoadPriority(LoadReason reason, long sequenceNumber) {
		_reason = reason;
		_sequenceNumber = sequenceNumber;
	}

	/**
	 * Non-null priorities sort before null.
	 */
	@Override
	public int compareTo(PreviewLoadPriority that) {
		if (that == null) {
			// Null sorts last, matching RequestFulfiller.isBetter, where any priority beats null.
			return -1;
		}
		if (_reason != that._reason) {
			// The reason outranks the sequence number: any IN_VIEW priority loads before every
			// pre-cache one, however late it was generated.
			return _reason.ordinal() < that._reason.ordinal() ? -1 : 1;
		}
		if (_sequenceNumber != that._sequenceNumber) {
			return _sequenceNumber < that._sequenceNumber ? -1 : 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "load reason:" + _reason + ", sequence number:" + _sequenceNumber;
	}

	/**
	 * Hands out priorities for one load reason, each later one lower in importance than the one
	 * before.
	 */
	public static class PreviewLoadPriorityGenerator {
		private final LoadReason _reason;
		private long _nextSequenceNumber = 0;

		public PreviewLoadPriorityGenerator(LoadReason reason) {
			_reason = reason;
		}

		/**
		 * Synchronized so that concurrent callers never receive the same sequence number.
		 */
		public synchronized PreviewLoadPriority getNext() {
			return new PreviewLoadPriority(_reason, _nextSequenceNumber++);
		}
	}
}
