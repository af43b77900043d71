package com.hl.reader.ui.helper;

import android.app.Activity;
import android.content.Intent;

import com.hl.reader.AppContext;
import com.hl.reader.LocalBookActivity;

/**
 * Opens the import screen from the shelf's add tile.
 */
public class ImportBookHelper {
	private AppContext appContext;
	private Activity activity;

	private ImportBookHelper(AppContext appContext, Activity activity) {
		this.appContext = appContext;
		this.activity = activity;
	}

	/**
	 * Returns a new helper each call, so no Activity is kept in a static field.
	 */
	public static ImportBookHelper getInstance(AppContext appContext, Activity activity) {
		return new ImportBookHelper(appContext, activity);
	}

	/**
	 * Starts LocalBookActivity, where a tapped file is added to the shelf. Without an activity it
	 * starts from the application context in a new task.
	 */
	public void startImport() {
		if (activity != null) {
			activity.startActivity(new Intent(activity, LocalBookActivity.class));
		} else {
			Intent intent = new Intent(appContext, LocalBookActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);
		}
	}
}
