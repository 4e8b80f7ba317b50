/*
 * Persisted download of every uninstalled part of a section, with support for jumping one article
 * to the front. preDownloadSection saves the record, stamps the section with the server version
 * and rebuilds the download queue. It also notes whether a high-priority part is pending;
 * notifyOthersPartDone dispatches the priority-done signal once that pending work is gone.
 * reprioritizeArticle suspends other active parts, rebuilds the queue and resumes with a single
 * concurrent part download. postConstruct registers loaded instances in the DAO object cache and
 * creates the signal.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.FolioPart;
import com.syvatro.staug.model.vo.DownloadPriority;
import com.syvatro.staug.persistence.ModelObjectCache;
import com.syvatro.staug.persistence.Persistable;
import com.syvatro.staug.persistence.PostConstruct;
import com.syvatro.staug.signal.SignalFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@SuppressWarnings("rawtypes")
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable,
        PostConstruct {
    /**
     * Created on the first getDao call and then shared by every instance.
     */
    private static Dao<SectionDownload, String> _dao = null;
    /**
     * Set by preDownloadSection and cleared on first dispatch, so the signal fires at most once
     * per preDownloadSection.
     */
    private boolean _shouldNotifyHighPriorityDone = false;
    private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;

    public static Dao<SectionDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionDownload.class);
        }

        return _dao;
    }

    /**
     * Runs when some other part finishes. It dispatches only while the flag is set and neither the
     * active list nor the queue head holds a high-priority part.
     */
    @Override
    protected void notifyOthersPartDone() {
        // TODO: maybe cache the high priority part count?
        if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart()) {
            _shouldNotifyHighPriorityDone = false;
            _highPriorityDoneSignal.dispatch(null);
        }
    }

    SectionDownload() {}

    /**
     * Returns false only when the folio is not viewable. An already installed article, or one
     * already at the queue head, returns true without touching any downloads.
     */
    boolean reprioritizeArticle(Article article) {
        if (!_getSection().getFolio().isViewable()) {
            return false;
        }
        // do nothing if the prioritized article is already installed or it's at
        // the head of the download queue
        if (article.isInstalled()) {
            return true;
        }
        if (_downloadQueue.peek() == article) {
            return true;
        }

        _prioratizedArticle = article;

        // another thread may be iterating over _activeDownloads and we don't
        // want to change it out from underneath it
        synchronized (_activeDownloads) {
            // Each active part is examined. The article's own live operation (not cancelled, not
            // suspended) is kept, and every other operation is suspended. The list is then
            // cleared, so at most the article stays active.
            boolean activePartContainsArticle = false;
            for (FolioPart part : _activeDownloads) {
                @SuppressWarnings("unchecked")
                Operation currentStateChangingOperation = part
                        .getCurrentStateChangingOperation();
                if (part.equals(article) && currentStateChangingOperation != null
                        && !currentStateChangingOperation.isCancelled()
                        && !currentStateChangingOperation.isSuspended()) {
                    activePartContainsArticle = true;
                } else {
                    if (currentStateChangingOperation != null) {
                        currentStateChangingOperation.suspend();
                    }
                }
            }
            _activeDownloads.clear();

            // The article's operation is resumed only if it is not already active, then it becomes
            // the sole active download.
            if (activePartContainsArticle) {
                if (!article.getCurrentStateChangingOperation().isActive()) {
                    article.getCurrentStateChangingOperation().resume();
                }
                _activeDownloads.add(article);
            }
        }

        synchronized (_downloadQueue) {
            // The state is set to PAUSED while the queue is emptied and refilled from the
            // section's uninstalled parts.
            setState(OperationState.PAUSED);
            _downloadQueue.clear();
            for (FolioPart part : getSection().getPartsMap().values()) {
                if (!part.isInstalled()) {
                    _downloadQueue.add(part);
                }
            }
        }

        // Lowers NUM_SIMULTANEOUS_PART_DOWNLOADS to 1 before resume() restarts work from the
        // rebuilt queue.
        NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
        resume();
        return true;
    }

    @Override
    public void postConstruct() {
        // Only instances with an id, such as those loaded from the database, are put into the DAO
        // object cache. A cache failure is logged and construction continues.
        if (getId() != null) {
            try {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(SectionDownload.class,
                        getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE,
                        "The was a problem adding a SectionDownload to the database cache", e);
            }
        }

        super.postConstruct();

        // The signal exists only after postConstruct, so getPriorityDownloadDoneSignal returns
        // null before it.
        _highPriorityDoneSignal = _signalFactory.createSignal();
    }

    public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal() {
        return _highPriorityDoneSignal;
    }

    @Override
    public Dao<SectionDownload, String> getInternalDao() throws SQLException {
        return SectionDownload.getDao();
    }

    @Override
    protected void preDownloadSection() {
        try {
            // Persisting and setting the installed version come first. A SQLException from either
            // one skips the queue rebuild and is only logged.
            persist();
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

            // Locks are taken _activeDownloads first, then _downloadQueue. hasHighPriorityPart
            // re-enters _activeDownloads, which Java monitors allow from the same thread.
            synchronized (_activeDownloads) {
                synchronized (_downloadQueue) {
                    _downloadQueue.clear();

                    for (FolioPart part : getSection().getPartsMap().values()) {
                        if (!part.isInstalled()) {
                            _downloadQueue.add(part);
                        }
                    }

                    _shouldNotifyHighPriorityDone = hasHighPriorityPart();
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD,
                    "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
        }
    }

    /**
     * Looks at every active part under its lock, but only at the queue head without removing it. A
     * high-priority part deeper in the queue does not count.
     */
    private boolean hasHighPriorityPart() {
        synchronized (_activeDownloads) {
            for (FolioPart<?> fp : _activeDownloads) {
                if (isHighPriorityPart(fp)) {
                    return true;
                }
            }
        }

        // otherwise check the part at the head of the download queue, without
        // removing it
        FolioPart<?> next = (FolioPart<?>) _getDownloadQueue().peek();
        // An empty queue yields false.
        return null != next && isHighPriorityPart(next);
    }

    private boolean isHighPriorityPart(FolioPart<?> fp) {
        // High priority means DownloadPriority.HIGH, or any Article at index 0. For example, a
        // normal-priority article with index 0 still counts.
        return fp.getDownloadPriority().equals(DownloadPriority.HIGH)
                || (fp instanceof Article && ((Article) fp).getIndex() == 0);
    }
}
