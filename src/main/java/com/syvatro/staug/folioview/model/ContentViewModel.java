package com.syvatro.staug.folioview.model;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T>
{
    /**
     * Enum to decide whether or not we want to enqueue a change signal. This is useful when we change
     * a value when the UI is already in the process of updating (after it dispatches its own signal
     * or otherwise), but we don't want to redraw as a result of the change.
     *
     */
    public enum DispatchChange
    {
        YES,
        NO
    }

    /**
     * Shared with subclasses, which guard their own mutable state through these read and write
     * views.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public final Article article;
    public final T model;

    @Inject
    SignalFactory _signalFactory;

    public ContentViewModel(T model, Article article)
    {
        if (model == null) throw new IllegalArgumentException("Overlay must not be null");
        this.model = model;
        this.article = article;
        // Injects _signalFactory before subclass field initializers run, so those initializers can
        // use it. The model must be non-null, but the article may be null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

}
