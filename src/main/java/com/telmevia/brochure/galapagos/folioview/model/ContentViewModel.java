package com.telmevia.brochure.galapagos.folioview.model;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base class that is responsible for tracking information that overlay views need to properly encode state. eg. current seek time
 * for videos.
 * 
 * Access to the backing model is protected by a ReentrantReadWriteLock allowing concurrent access & mutation of state.
 * 
 * Concrete classes must also implement reset() (see below)
 * 
 * @param <T>
 *            - the type of overlay model
 */
public abstract class ContentViewModel<T> {

    /**
     * One lock pair per view model; readers share the read lock, and a writer holding the write
     * lock excludes both readers and other writers.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public final T model;
    public final Article article;
    @Inject
    SignalFactory _signalFactory;

    public enum DispatchChange {
        YES,
        NO
    }

    /**
     * Model must be non-null, but article may be null; the check happens before injection, so a
     * bad argument fails without touching the object graph.
     */
    public ContentViewModel(T model, Article article) {
        if (model == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }
        this.model = model;
        this.article = article;
        // Fields are injected here, so _signalFactory is set only after the base constructor body
        // runs; subclass field initialisers run after this and can use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }


    /**
     * Resets the backing model to its default state.
     */
    public abstract void reset();
}
