/*
 * Wraps an Activity so the shelf can launch the local-file screen from it.
 */
package com.hl.reader.ui.helper;

import android.app.Activity;
import android.content.Intent;

import com.hl.reader.AppContext;
import com.hl.reader.LocalBookActivity;

/**
 * Opens the import screen from the shelf's add tile.
 */
public class ImportBookHelper {
	private Activity activity;

	private ImportBookHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Builds a new helper on every call; appContext is neither kept nor used.
	 */
	public static ImportBookHelper getInstance(AppContext appContext, Activity activity) {
		return new ImportBookHelper(activity);
	}

	/**
	 * Starts LocalBookActivity, where a tapped file is added to the shelf.
	 */
	public void startImport() {
		// Started without extras or a result request, so nothing comes back to the caller.
		activity.startActivity(new Intent(activity, LocalBookActivity.class));
	}
}
