/*
 * An application class that keeps static references to the app context, itself and the activity
 * last set as current. At startup it builds the Dagger object graph from getModules, injects
 * static members and runs the viewer upgrade. The static getters return null until onCreate has
 * run.
 */
package com.syvatro.staug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.persistence.UpgradeHelper;
import com.syvatro.staug.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application
{
    private static Context _context;

    // The application is needed to be able to access the ObjectGraph
    private static MainApplication _application;

    private static Activity _currentActivity;

    public static final Version VIEWER_VERSION = new Version(31, 2, 0);

    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    private ObjectGraph _graph;

    @Override
    public void onCreate()
    {
        _context = getApplicationContext();
        // Both statics are set before init(), so code reached while the graph is built or the
        // upgrade runs can already use them.
        _application = this;
        init();
        super.onCreate();
    }

    protected void init()
    {
        // Build the object graph and run the viewer upgrade
        _graph = ObjectGraph.create(getModules().toArray());
        // Fills the static injection points declared by the modules; instance fields are injected
        // later by the classes themselves.
        _graph.injectStatics();

        // The upgrade runs on the main thread before super.onCreate, so startup waits for it.
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
    }

    protected List<Object> getModules()
    {
        // Subclasses can override this to supply other modules; by default there is a single
        // ApplicationModule bound to this application.
        return Arrays.<Object>asList(new ApplicationModule(this));
    }

    public static Context getAppContext()
    {
        return _context;
    }

    public static Activity getCurrentActivity()
    {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
        // The value stays whatever was set last; nothing here clears it.
        _currentActivity = activity;
    }

    public static MainApplication getApplication()
    {
        return _application;
    }

    public static String getResourceString(int id)
    {
        return getAppContext().getResources().getString(id);
    }

    public ObjectGraph getApplicationGraph()
    {
        return _graph;
    }
}
