package tv.ixtavik.publisher.tools;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the activities that registered themselves, so that the whole app can be closed at once.
 */
public class ExitThisApp {

	private static class InsideSingletion {
		private static final ExitThisApp singletonExample = new ExitThisApp();
	}

	private final ArrayList<Activity> activities = new ArrayList<>();

	private ExitThisApp() {
	}

	public static ExitThisApp shareExitThisApp() {
		return InsideSingletion.singletonExample;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Finishes every registered activity and forgets them.
	 */
	public void onTerminate() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
