package com.telmevia.brochure.galapagos.library.operation.exceptions;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gathers the failures of one section download into a single error code and user-facing message,
 * keeping every cause for stack traces.
 */
public class SectionDownloadException extends ViewerException
{
     private static final long serialVersionUID = 1L;

     private final List<Throwable> _throwables;

    /**
     * throwables must not be null here, because size() is called on it directly, although
     * getDominantCauseError itself accepts null. An empty list gives UNKNOWN_ERROR and no cause.
     */
    public SectionDownloadException(String message, List<Throwable> throwables)
    {
        //The dominant error code, and top-level throwable, if there is one, is determined by either the error code from the single throwable, or an error that appears predominantly in a collection, or an unknown error code for no causes
        super(getDominantCauseError(throwables), message, throwables.size() == 1 ? throwables.iterator().next() : null);
        _throwables = throwables;
    }

    public SectionDownloadException(String message)
    {
        super(ViewerExceptionCode.UNKNOWN_ERROR, message, null);
        // getThrowables returns null for instances built with this constructor.
        _throwables = null;
    }

    public Collection<Throwable> getThrowables()
    {
        return _throwables;
    }

    @Override
    public void printStackTrace(PrintStream ps)
    {
        super.printStackTrace(ps);
        // With exactly one throwable, it is already the cause and is printed by super, so the loop
        // runs only for two or more.
        if (_throwables != null && _throwables.size() > 1)
        {
            for (Throwable throwable : _throwables)
            {
                ps.append("\tSuppressed: ");
                throwable.printStackTrace(ps);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter pw)
    {
        super.printStackTrace(pw);
        // This follows the same rule as the PrintStream overload; keep both in step.
        if (_throwables != null && _throwables.size() > 1)
        {
            for (Throwable throwable : _throwables)
            {
                pw.append("\tSuppressed: ");
                throwable.printStackTrace(pw);
            }
        }
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        String message;

        switch (getErrorCode())
        {
            case ENTITLEMENT_ERROR:
                message = MainApplication.getResourceString(R.string.download_error_no_entitlement);
                break;
            case FULFILLMENT_ERROR:
                message = MainApplication.getResourceString(R.string.download_error_no_fulfillments);
                break;
            case NO_FREE_DISK_SPACE:
                message = MainApplication.getResourceString(R.string.download_error_no_free_space);
                break;
            // Every filesystem and extraction failure ends up here as SD_FILESYSTEM_ERROR and
            // shows the generic storage error.
            case SD_FILESYSTEM_ERROR:
                message = MainApplication.getResourceString(R.string.download_error_storage_error);
                break;
            case INVALID_MD5:
                message = MainApplication.getResourceString(R.string.download_error_md5_mismatch);
                break;
            case NETWORK_UNAVAILABLE:
                message = MainApplication.getResourceString(R.string.download_error_no_network);
                break;
            case UNKNOWN_ERROR:
                //Intentional fall-through
            default:
                message = MainApplication.getResourceString(R.string.download_error_unknown);
                break;
        }

        return message;
    }


    /**
     * Only DistributionException and PartDownloadException yield anything but UNKNOWN_ERROR. The
     * results are FULFILLMENT_ERROR, SD_FILESYSTEM_ERROR, NETWORK_UNAVAILABLE, INVALID_MD5 or
     * UNKNOWN_ERROR.
     */
    private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t)
    {
        ViewerExceptionCode errorCode;

        if (t instanceof DistributionException)
        {
            errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
        }
        else if (t instanceof PartDownloadException)
        {
            final PartDownloadException partDownloadException = (PartDownloadException)t;
            switch (partDownloadException.getErrorCode())
            {
                case INTERNAL_FILESYSTEM_EXCEPTION:
                    //Intentional fall-through
                case EXTRACTION_EXCEPTION:
                    //Intentional fall-through
                case SD_FILESYSTEM_ERROR:
                    errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                    break;
                case NETWORK_UNAVAILABLE:
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                    break;
                case INVALID_MD5:
                    errorCode = ViewerExceptionCode.INVALID_MD5;
                    break;
                default:
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                    break;
            }
        }
        else
        {
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
        }

        return errorCode;
    }

    public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables)
    {
        ViewerExceptionCode errorCode;
        //If there are no throwables, then there is no dominant error
        if (throwables == null || throwables.size() == 0)
        {
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
        }
        else
        {
            final int size = throwables.size();
            if (size == 1)
            {
                //If there is just one throwable, its error code is the dominant error code
                errorCode = getErrorCodeFromThrowable(throwables.get(0));
            }
            //Else there is a collection of throwables -- attempt to find a statistically dominant exception code
            else
            {
                final Collection<ViewerExceptionCode> codes = new ArrayList<ViewerExceptionCode>();
                for (Throwable t : throwables)
                {
                    //SD filesystem errors take precedence over all other errors
                    if (getErrorCodeFromThrowable(t) == ViewerExceptionCode.SD_FILESYSTEM_ERROR)
                    {
                        // One SD failure anywhere in the list wins, even one out of ten causes,
                        // and counting is skipped.
                        return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                    }

                    codes.add(getErrorCodeFromThrowable(t));
                }

                //Scan through the errors in the collection, and record the number of each cause
                int countUnknownError = 0;
                int countNetworkUnavailable = 0;
                int countFulfillmentError = 0;
                for (ViewerExceptionCode code : codes)
                {
                    switch (code)
                    {
                        case FULFILLMENT_ERROR:
                            ++countFulfillmentError;
                            break;
                        case NETWORK_UNAVAILABLE:
                            ++countNetworkUnavailable;
                            break;
                        // INVALID_MD5 has no counter, so in a list of two or more it counts as
                        // unknown. Only a single cause can yield INVALID_MD5.
                        case UNKNOWN_ERROR:
                            //Intentional fall-through
                        default:
                            ++countUnknownError;
                            break;
                    }
                }

                //A cause dominates when it makes up more than half of the errors; checked in the order network, unknown, fulfillment
                final int cut = (int)Math.floor((double)size / 2);
                // For example, size 4 gives cut 2 and third 2. Then 3 network errors dominate,
                // while 2 network plus 2 fulfillment fall to the tie rule below and report
                // NETWORK_UNAVAILABLE. Size 6 gives cut 3 and third 2.
                final int third = (int)Math.ceil((double)size / 3);

                // At most one count can exceed cut, since the three counts add up to size, so the
                // order of these checks does not change the result.
                if (countNetworkUnavailable > cut)
                {
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                }
                else if (countUnknownError > cut)
                {
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                }
                else if (countFulfillmentError > cut)
                {
                    errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
                }
                //If no single value dominates, report a network error when both network and fulfillment errors make up at least a third, otherwise declare an unknown failure
                else if (countNetworkUnavailable >= third && countFulfillmentError >= third)
                {
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                }
                else
                {
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                }
            }
        }

        return errorCode;
    }

}
