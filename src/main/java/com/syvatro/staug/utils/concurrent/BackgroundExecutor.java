/*
 * Forwards every task to one cached thread pool created in the constructor, with threads named
 * through ThreadUtils.
 */
package com.syvatro.staug.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/** 
 * Generic executor for running long running background tasks. 
 * 
 */
@Singleton
public class BackgroundExecutor implements Executor {

    private Executor _instance;

    @Inject
    public BackgroundExecutor() {
        // A cached pool reuses idle threads and starts new ones when none are idle, with no upper
        // limit.
        _instance = Executors.newCachedThreadPool(ThreadUtils
                .getNamedThreadFactory("BackgroundExecutor"));
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }

}
