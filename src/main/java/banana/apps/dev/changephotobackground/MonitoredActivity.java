/*
 * Lets other objects follow this activity's lifecycle. They register a LifeCycleListener and hear
 * about create, start, stop and destroy, each after the platform's own handling in super has run.
 * LifeCycleAdapter gives empty defaults, so a listener can override only the calls it needs.
 */
package banana.apps.dev.changephotobackground;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/** An Activity that tells its registered listeners when it is created, destroyed, started and stopped. */
public class MonitoredActivity extends Activity {
	/**
	 * Kept in registration order with no duplicates, and notified in that order.
	 */
	private final ArrayList<LifeCycleListener> listeners = new ArrayList<LifeCycleListener>();

	public interface LifeCycleListener {
		void onActivityCreated(MonitoredActivity activity);
		void onActivityDestroyed(MonitoredActivity activity);
		void onActivityStarted(MonitoredActivity activity);
		void onActivityStopped(MonitoredActivity activity);
	}

	public static class LifeCycleAdapter implements LifeCycleListener {
		public void onActivityCreated(MonitoredActivity activity) {}
		public void onActivityDestroyed(MonitoredActivity activity) {}
		public void onActivityStarted(MonitoredActivity activity) {}
		public void onActivityStopped(MonitoredActivity activity) {}
	}

	public void addLifeCycleListener(LifeCycleListener listener) {
		// Adding a listener that is already registered has no effect, so it is never told twice.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeLifeCycleListener(LifeCycleListener listener) {
		// Removing one that was never added does nothing.
		listeners.remove(listener);
	}

	// Each loop walks a copy, since a listener may remove itself while it is told.
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (LifeCycleListener l : new ArrayList<LifeCycleListener>(listeners)) l.onActivityCreated(this);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		for (LifeCycleListener l : new ArrayList<LifeCycleListener>(listeners)) l.onActivityDestroyed(this);
	}

	@Override protected void onStart() {
		super.onStart();
		for (LifeCycleListener l : new ArrayList<LifeCycleListener>(listeners)) l.onActivityStarted(this);
	}

	@Override protected void onStop() {
		super.onStop();
		for (LifeCycleListener l : new ArrayList<LifeCycleListener>(listeners)) l.onActivityStopped(this);
	}
}
