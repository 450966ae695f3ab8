/*
 * Holds four byte counts for a download: the total, and how many bytes have been downloaded,
 * validated and extracted. The setters are protected, so other callers get a changed snapshot
 * through cloneForUpdate. It copies this instance with selected counts replaced and leaves the
 * original as it was. equals and hashCode use all four counts, so two snapshots with the same
 * numbers compare equal.
 */
package com.telmevia.brochure.galapagos.library.operation;

public class DownloadProgress
{
    private long _totalBytes = 0;
    private long _bytesDownloaded = 0;
    private long _bytesValidated = 0;
    private long _bytesExtracted = 0;

    public DownloadProgress(long totalBytes)
    {
        _totalBytes = totalBytes;
    }

    protected void setTotalBytes(long bytes)
    {
        _totalBytes = bytes;
    }

    protected void setBytesDownloaded(long bytes)
    {
        _bytesDownloaded = bytes;
    }

    protected void setBytesValidated(long bytes)
    {
        _bytesValidated = bytes;
    }

    protected void setBytesExtracted(long bytes)
    {
        _bytesExtracted = bytes;
    }

    public long getTotalBytes()
    {
        return _totalBytes;
    }

    public long getBytesDownloaded()
    {
        return _bytesDownloaded;
    }

    public long getBytesValidated()
    {
        return _bytesValidated;
    }

    public long getBytesExtracted()
    {
        return _bytesExtracted;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XORing its high and low 32 bits: a value of 5 gives 5,
        // and 2^32 gives 1.
        result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
        result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Identical references are equal, and null or a different runtime class is unequal;
        // otherwise all four counts must match. The getClass test means a subclass instance is
        // never equal to a plain DownloadProgress.
        boolean result = true;

        if (this == obj)
        {
            result = true;
        }
        else if (obj == null)
        {
            result = false;
        }
        else if (getClass() != obj.getClass())
        {
            result = false;
        }
        else
        {
            DownloadProgress other = (DownloadProgress) obj;
            if (_bytesDownloaded != other._bytesDownloaded)
            {
                result = false;
            }
            else if (_bytesExtracted != other._bytesExtracted)
            {
                result = false;
            }
            else if (_bytesValidated != other._bytesValidated)
            {
                result = false;
            }
            else if (_totalBytes != other._totalBytes)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Writes into prog, taking each non-null argument and falling back to this instance's value
     * for each null one. bytesExtracted comes before bytesValidated in the parameter list.
     */
    protected void override(DownloadProgress prog, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
    {
        prog._totalBytes = (totalBytes != null) ? totalBytes : _totalBytes;
        prog._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded : _bytesDownloaded;
        prog._bytesValidated = (bytesValidated != null) ? bytesValidated : _bytesValidated;
        prog._bytesExtracted = (bytesExtracted != null) ? bytesExtracted : _bytesExtracted;
    }

    public DownloadProgress cloneForUpdate(Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
    {
        // Example: on a progress of 1000 total and 200 downloaded, cloneForUpdate(null, 500L,
        // null, null) returns a new object with 1000 total and 500 downloaded, while this one
        // keeps 200.
        DownloadProgress newProg = new DownloadProgress((totalBytes != null) ? totalBytes : _totalBytes);
        override(newProg, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);

        return newProg;
    }
}
