package com.syvatro.staug.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Executor which can be used to run an Android background task that may
 * outlive a given Activity. The {@link #execute} method will place a class
 * implementing the {@link Runnable} interface into a queue, then ensure a
 * background service is running on the Android device which that
 * {@link Runnable} will be executed by.
 */
public final class AndroidServiceExecutor implements Executor {
	/**
	 * All mutable state is guarded by this executor's monitor through its synchronized methods.
	 */
	private Context _context;
	private BlockingQueue<Runnable> _queue;
	private boolean _connecting;
	private AndroidService _service;
	private ServiceConnection _serviceConnection;
	private Set<Runnable> _runningTasks;

	public AndroidServiceExecutor(Context context) {
		_context = context.getApplicationContext();
		_queue = new LinkedBlockingQueue<Runnable>();
		// Weakly held, so a finished task leaves the set once nothing else holds it.
		_runningTasks = Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>());
		_serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				synchronized (AndroidServiceExecutor.this) {
					_service = ((AndroidService.Binder) binder).getService();
					_connecting = false;
					// The tasks queued while binding go to the service in their order.
					Runnable r;
					while ((r = _queue.poll()) != null) {
						execute(r);
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				synchronized (AndroidServiceExecutor.this) {
					_service = null;
				}
			}
		};
	}

	@Override
	public synchronized void execute(Runnable r) {
		// Once bound, tasks go straight to the service and are tracked as running; before that
		// they wait in _queue.
		if (_service != null) {
			_runningTasks.add(r);
			_service.execute(r);
		} else {
			_queue.add(r);

			// _connecting stops a second bind while one is still pending, so repeated calls queue
			// without rebinding.
			if (!_connecting) {
				connectToAndroidService();
			}
		}
	}

	/**
	 * This method will ensure that an Android service exists by binding to it.
	 */
	private synchronized void connectToAndroidService() {
		if (_service == null) {
			Intent serviceIntent = new Intent(_context, AndroidService.class);

			// BIND_AUTO_CREATE starts the service if it is not running; a false return throws and
			// leaves _connecting false.
			if (!_context.bindService(serviceIntent, _serviceConnection,
					Service.BIND_AUTO_CREATE)) {
				throw new IllegalStateException(
						"Unable to bind to background service!");
			}

			_connecting = true;
		}
	}

	public static final class AndroidService extends Service {
		public class Binder extends android.os.Binder {
			AndroidService getService() {
				return AndroidService.this;
			}
		}

		// Binder returned to clients binding to this service.
		private Binder _binder = new Binder();
		
		private Executor _executor = AsyncTask.THREAD_POOL_EXECUTOR;

		@Override
		public IBinder onBind(Intent arg0) {
			return _binder;
		}

		/**
		 * Delegates to _executor; the service itself does no threading.
		 */
		public void execute(Runnable r) {
			_executor.execute(r);
		}
	}
}
