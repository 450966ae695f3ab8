/*
 * Holds a download progress snapshot, adding a download stage and a requested-byte count to
 * DownloadProgress. cloneForUpdate builds a new instance in which each null argument keeps this
 * object's value, so callers pass only the fields they change. equals and hashCode cover both
 * added fields on top of the parent's.
 */
package com.telmevia.brochure.galapagos.library.operation;

public class FolioDownloadProgress extends DownloadProgress
{
    /**
     * The possible states for the downloader to be in.
     */
    public enum State
    {
        /**
         * A new progress starts in QUOTA_PENDING.
         */
        QUOTA_PENDING, QUOTA, ENTITLEMENT, METADATA, DOWNLOADING, NONCE, COMPLETED
    }

    private State _state = State.QUOTA_PENDING;
    private long _totalRequestedBytes = 0;

    /**
     * Constructor
     */
    public FolioDownloadProgress(long totalBytes)
    {
        super(totalBytes);
    }

    public State getState()
    {
        return _state;
    }

    public long getTotalRequestedBytes()
    {
        return _totalRequestedBytes;
    }

    protected State setState(State state)
    {
        // Returns the value just assigned.
        return _state = state;
    }

    protected long setTotalRequestedBytes(long totalRequestedBytes)
    {
        return _totalRequestedBytes = totalRequestedBytes;
    }

    //------------------------------------------------
    //      Standard java.lang.Object methods
    //------------------------------------------------

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // Folds the 64-bit count into an int by XORing its high and low halves.
        result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        // Parent fields are compared first, then the exact class, so a subclass instance never
        // equals a FolioDownloadProgress.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if (_state != other._state) return false;
        if (_totalRequestedBytes != other._totalRequestedBytes) return false;
        return true;
    }


    //------------------------------------------------
    //      Methods for quick  cloning and updating
    //------------------------------------------------

    public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long bytesDownloaded, Long bytesFailed, Long bytesRemaining, State state)
    {
        // For example, cloneForUpdate(null, 500L, null, null, null, State.DOWNLOADING) keeps this
        // total, then sets the requested bytes to 500 and the state to DOWNLOADING.
        long total = totalBytes != null ? totalBytes : getTotalBytes();

        FolioDownloadProgress result = new FolioDownloadProgress(total);

        super.override(result, totalBytes, bytesDownloaded, bytesFailed, bytesRemaining);
        override(result, totalRequestedBytes, state);

        return result;
    }

    protected void override(FolioDownloadProgress result, Long totalRequestedBytes, State state)
    {
        // A null argument keeps the source object's value.
        result._totalRequestedBytes = totalRequestedBytes != null ? totalRequestedBytes : _totalRequestedBytes;
        result._state = state != null ? state : _state;
    }



}
