/*
 * Downloads a section's parts and keeps the download queue ordered so the first article, and
 * articles a reader asks for, are fetched ahead of the rest. preDownloadSection persists the
 * record, rebuilds the queue around article 0 and arms a one-shot signal. notifyOthersPartDone
 * dispatches that signal once no high-priority part is active or at the head of the queue.
 * reprioritizeArticle records requested article indices in a list that every later rebuild reads,
 * and doWork clears that list when the run ends. Each rebuild drains the old PriorityBlockingQueue
 * into a new one with a different comparator and stores it in _downloadQueue.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.FolioPart;
import com.telmevia.brochure.galapagos.model.vo.DownloadPriority;
import com.telmevia.brochure.galapagos.persistence.ModelObjectCache;
import com.telmevia.brochure.galapagos.persistence.Persistable;
import com.telmevia.brochure.galapagos.persistence.PostConstruct;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

@DatabaseTable
public class SectionDownload
    extends BaseSectionDownload<SectionDownload>
    implements Persistable, PostConstruct
{
    private static Dao<SectionDownload, String> _dao = null;

    /**
     * Creates the DAO through the persistence manager on the first call and returns the same
     * instance afterwards.
     */
    public static Dao<SectionDownload, String> getDao()
        throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(SectionDownload.class);
        return _dao;
    }

    /**
     * True from a preDownloadSection that found a high-priority part pending until the first
     * notifyOthersPartDone that finds none left; clearing it limits the signal to one dispatch per
     * arming.
     */
    private boolean _shouldNotifyHighPriorityDone = false;
    /**
     * Created in postConstruct, so getPriorityDownloadDoneSignal returns null before that has run.
     */
    private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;

    /**
     * Indices of articles requested through reprioritizeArticle, oldest first; the prioritizing
     * comparator puts later entries ahead, so the most recent request downloads first.
     */
    private ArrayList<Integer> _reprioritizedArticleIndexList = new ArrayList<Integer>();

    @Override
    protected void notifyOthersPartDone()
    {
        // hasHighPriorityPart looks at the active downloads and only at the queue head, so this
        // fires once neither holds a HIGH part or article 0.
        if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart())
        {
            _shouldNotifyHighPriorityDone = false;
            _highPriorityDoneSignal.dispatch(null);
        }
    }

    SectionDownload()
    {
    }

    /**
     * Returns true only if the article was waiting in the queue; an article that is downloading or
     * not queued gives false and leaves the request list unchanged.
     */
    boolean reprioritizeArticle(Article article)
    {
        boolean retVal = false;
        // While the folio is not viewable, requests are ignored and false is returned.
        if (_getSection().getFolio().isViewable())
        {
            int articleIndex = article.getIndex();
            boolean wasFound = false;

            synchronized (_getDownloadQueue())
            {
                // Check to see if article currently exists in the download
                // queue.
                for (FolioPart<?> part : _getDownloadQueue())
                {
                    if (part instanceof Article && ((Article)part).getIndex() == articleIndex)
                    {
                        wasFound = true;
                        break;
                    }
                }

                if (wasFound)
                {
                    // Removing by Integer object, not by int position, drops any earlier entry for
                    // this index, so the index appears once, at the end, as the newest request.
                    _reprioritizedArticleIndexList.remove(Integer.valueOf(articleIndex));
                    _reprioritizedArticleIndexList.add(articleIndex);
                    // Example: with list [3, 7], a request for 3 gives [7, 3], and article 3 moves
                    // ahead of article 7 in the rebuilt queue.
                    _downloadQueue = reprioritizeArticles(_getDownloadQueue(),
                            new FolioPartComparatorForPrioritizedArticles(_reprioritizedArticleIndexList));
                }
            }

            if (wasFound)
            {
                retVal = true;
            }
        }

        return retVal;
    }

    @Override
    public void postConstruct()
    {
        // A non-null id means the object already has a database key, so it is put in the DAO's
        // object cache under that id; a failure is only logged and construction continues.
        if (getId() != null)
        {
            try
            {
                ((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionDownload.class, getId(), this);
            }
            catch (SQLException ex)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache",ex);
            }
        }
        super.postConstruct();
        // Uses _signalFactory after the superclass has run its own postConstruct.
        _highPriorityDoneSignal = _signalFactory.createSignal();
    }

    public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal()
    {
        return _highPriorityDoneSignal;
    }

    @Override
    public void doWork()
        throws Throwable
    {
        try
        {
            super.doWork();
        }
        finally
        {
            // Runs on success or exception, so article requests from one run do not reorder the
            // next run's queue.
            _reprioritizedArticleIndexList.clear();
        }
    }

    @Override
    public Dao<SectionDownload, String> getInternalDao()
        throws SQLException
    {
        return getDao();
    }

    /**
     * Rebuilds the given queue ordered by the given comparator, when it holds
     * more than one part.
     */
    private PriorityBlockingQueue<FolioPart<?>> reprioritizeArticles(PriorityBlockingQueue<FolioPart<?>> stackOrQueue,
                                                                     Comparator<FolioPart<?>> comparator)
    {
        // With zero or one part nothing is rebuilt and the queue keeps its previous comparator; a
        // size above one also keeps the initial capacity at least 1, as PriorityBlockingQueue
        // requires.
        if (stackOrQueue.size() > 1)
        {
            PriorityBlockingQueue<FolioPart<?>> temp = new PriorityBlockingQueue<FolioPart<?>>(stackOrQueue.size(),
                    comparator);
            // drainTo moves every element and leaves the old queue empty, so callers must store
            // the returned queue in place of the old one.
            stackOrQueue.drainTo(temp);
            stackOrQueue = temp;
        }
        return stackOrQueue;
    }

    @Override
    protected void preDownloadSection()
    {
        try
        {
            // If persist throws, the installed version is not updated and the queue is not
            // reordered; the exception is only logged.
            persist();
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
            
	        // hasHighPriorityPart, called inside, takes the _activeDownloads lock again, which
	        // Java permits because the thread already holds it.
	        synchronized (_activeDownloads)
	        {
	            synchronized (_downloadQueue)
	            {
	                // Order #1: First page (generally the cover) article.
	                _downloadQueue = reprioritizeArticles(_getDownloadQueue(),
	                            new FolioPartComparatorForFirstArticle(0));
	
	                // Read after the first-article rebuild, which places article 0 ahead of every
	                // part that is not HIGH.
	                _shouldNotifyHighPriorityDone = hasHighPriorityPart();
	
	                // Order #2: All other articles, but priority preserved
	                // according to the order in which a viewer may have browsed
	                // to them.
	                if (!_reprioritizedArticleIndexList.isEmpty())
	                    _downloadQueue = reprioritizeArticles(_getDownloadQueue(),
	                            new FolioPartComparatorForPrioritizedArticles(_reprioritizedArticleIndexList));
	            }
	        }
        }
        catch (SQLException ex)
        {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", ex.toString());
        }
    }

    /**
     * Puts article _firstArticleIndex ahead of every part that is not HIGH, while HIGH parts stay
     * ahead of it; all other pairs use the parts' own compareTo.
     */
    private final class FolioPartComparatorForFirstArticle
        implements Comparator<FolioPart<?>>
    {
        int _firstArticleIndex;

        FolioPartComparatorForFirstArticle(int firstArticleIndex)
        {
            _firstArticleIndex = firstArticleIndex;
        }

        @Override
        public int compare(FolioPart<?> preLhs, FolioPart<?> preRhs)
        {
            DownloadPriority preLhsPriority = preLhs.getDownloadPriority();
            DownloadPriority preRhsPriority = preRhs.getDownloadPriority();

            /*
             * At this point in the prioritization, we are only really concerned
             * with prioritizing the first article.
             */
            if (preLhs instanceof Article
                    && ((Article)preLhs).getIndex() == _firstArticleIndex && !preLhs.getDownloadPriority().equals(DownloadPriority.HIGH))
            {
                // A first article that is already HIGH skips both branches and is compared
                // naturally.
                return preRhsPriority.equals(DownloadPriority.HIGH) ? 1 : -1;
            }
            else if ((preRhs instanceof Article && ((Article)preRhs).getIndex() == _firstArticleIndex)
                    && !preRhs.getDownloadPriority().equals(DownloadPriority.HIGH))
            {
                return preLhsPriority.equals(DownloadPriority.HIGH) ? -1 : 1;
            }
            else
            {
                // Fall back to the natural part order.
                return preLhs.compareTo(preRhs);
            }
        }
    }

    /*
     * Orders articles by the order in which they were requested for viewing,
     * falling back to the natural part order for articles never requested.
     */
    private final class FolioPartComparatorForPrioritizedArticles
        implements Comparator<FolioPart<?>>
    {
        /**
         * The same list object as _reprioritizedArticleIndexList, so later changes to that list
         * change this comparator's answers.
         */
        final ArrayList<Integer> _prioritizedArticleList;

        FolioPartComparatorForPrioritizedArticles(final ArrayList<Integer> prioritizedArticleList)
        {
            _prioritizedArticleList = prioritizedArticleList;
        }

        @Override
        public int compare(FolioPart<?> preLhs, FolioPart<?> preRhs)
        {
            // Articles found in the prioritized list come before all others;
            // among them, the one added to the list later comes first.
            int lhsIndex;
            int rhsIndex;
            int retVal = -1;

            // Known polymorphic usage conditional
            if (!(preLhs instanceof Article))
                throw new ClassCastException();
            if (!(preRhs instanceof Article))
                throw new ClassCastException();

            // Only Article parts are accepted; any other part makes compare throw
            // ClassCastException, so the queue must hold only articles when this comparator is
            // used.
            Article articleLhs = (Article)preLhs;
            Article articleRhs = (Article)preRhs;

            lhsIndex = _prioritizedArticleList.indexOf(articleLhs.getIndex());
            rhsIndex = _prioritizedArticleList.indexOf(articleRhs.getIndex());

            // Example with list [3, 7]: compare(7, 3) sees positions 1 and 0 and returns -1, so 7
            // comes first; compare(3, 7) returns 1; an unlisted article against 7 returns 1; two
            // unlisted articles use compareTo.
            if (lhsIndex > -1)
                retVal = rhsIndex > -1 && lhsIndex <= rhsIndex ? 1 : -1;
            else
                retVal = rhsIndex > -1 ? 1 : articleLhs.compareTo(articleRhs);

            return retVal;
        }

    }

    /**
     * Only the queue head is checked, so this relies on the queue ordering that puts a pending
     * high-priority part at the front.
     */
    private boolean hasHighPriorityPart()
    {
        synchronized (_activeDownloads)
        {
            for (FolioPart<?> part : _getActiveDownloads())
                if (isHighPriorityPart(part))
                    return true;
        }

        FolioPart<?> part = _getDownloadQueue().peek();
        return part != null && isHighPriorityPart(part);
    }

    private boolean isHighPriorityPart(FolioPart<?> part)
    {
        // Article 0 counts as high priority whatever its DownloadPriority.
        return part.getDownloadPriority().equals(DownloadPriority.HIGH) ||
                part instanceof Article && ((Article)part).getIndex() == 0;
    }
}
