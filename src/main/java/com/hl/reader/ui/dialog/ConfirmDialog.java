/*
 * Inflates a dialog layout, drops the window title and fills in texts given as string resource
 * ids, where 0 keeps the layout's own text. The confirm variant wires two buttons that each
 * dismiss the dialog before calling back, and shows the dialog itself; the loading variant only
 * builds it. A layout passed to show must contain btn_confirm and btn_cancel, plus dialog_title
 * and dialog_message whenever those ids are non-zero.
 */
package com.hl.reader.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.hl.reader.R;
import com.hl.reader.ui.dialog.listener.ConfirmDialogListener;

/**
 * Builds the app's loading and confirm dialogs from their layouts.
 */
public class ConfirmDialog {

	/**
	 * A spinner with the given message from R.layout.dialog_loading. It is not shown here; the
	 * caller calls show() and later dismiss(). Back still closes it.
	 */
	public Dialog createLoadingDialog(Context context, int message) {
		// Inflated with a null parent, so the root's layout_ attributes from XML are not applied
		// and the dialog window sizes the view.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		TextView messageView = (TextView) view.findViewById(R.id.loading_message);
		if (message != 0) {
			messageView.setText(message);
		}
		Dialog dialog = new Dialog(context);
		// Must come before setContentView, because requesting a window feature after content is
		// added throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Same as {@link #show(Context, int, int, int, ConfirmDialogListener)} with the layout's own
	 * title.
	 */
	public Dialog show(Context context, int layout, int message, ConfirmDialogListener listener) {
		return show(context, layout, 0, message, listener);
	}

	/**
	 * Shows layout as a dialog. title and message replace the layout's texts unless they are 0.
	 * The confirm and cancel buttons dismiss the dialog, then tell the listener.
	 */
	public Dialog show(Context context, int layout, int title, int message, final ConfirmDialogListener listener) {
		View view = LayoutInflater.from(context).inflate(layout, null);
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
		// 0 means keep the layout's title; the four-argument overload always lands here with 0.
		if (title != 0) {
			titleView.setText(title);
		}
		TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
		if (message != 0) {
			messageView.setText(message);
		}

		Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onConfirm();
			}
		});
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onCancel();
			}
		});

		// Already shown when it returns, so the caller needs the returned Dialog only to dismiss
		// it from code.
		dialog.show();
		return dialog;
	}
}
