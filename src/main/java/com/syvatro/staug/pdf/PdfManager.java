/*
 * Singleton that gives out one shared PdfLibrary and owns a PrioritizedTaskScheduler built on the
 * injected BackgroundExecutor.
 */
package com.syvatro.staug.pdf;

import com.adobe.reader.PdfLibrary;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager
{
    @Inject BackgroundExecutor _backgroundExecutor;
    /**
     * This field is not injected; the constructor creates it from the executor it receives.
     */
    PrioritizedTaskScheduler<Integer> _taskScheduler;

    @Inject
    public PdfManager(BackgroundExecutor backgroundExecutor)
    {
        super();
        _backgroundExecutor = backgroundExecutor;
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
    }

    // Static inner holder class: the shared PdfLibrary is created lazily on first access
    private static class PdfLibraryHolder
    {
        /**
         * JVM class initialization runs once and is thread-safe, so concurrent first calls all get
         * the same instance. MainApplication.getAppContext() must already be usable when that
         * first call happens.
         */
        public static final PdfLibrary instance = new PdfLibrary(MainApplication.getAppContext());
    }

    public PdfLibrary getPdfLibrary()
    {
        return PdfLibraryHolder.instance;
    }
}
