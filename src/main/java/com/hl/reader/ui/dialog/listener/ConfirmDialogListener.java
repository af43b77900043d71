/*
 * Callback pair for the two buttons of ConfirmDialog.show; exactly one method runs per button
 * press.
 */
package com.hl.reader.ui.dialog.listener;

/**
 * Told which button closed a confirm dialog. The dialog is already dismissed when it runs.
 */
public interface ConfirmDialogListener {
	void onConfirm();

	void onCancel();
}
