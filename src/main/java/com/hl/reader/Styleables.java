package com.hl.reader;

/**
 * Attribute arrays for custom views, read with obtainStyledAttributes.
 */
public class Styleables {
	public static class DownloadButtonAttrs {
		/** Index 0: android:text, the button's initial title. */
		public static final int[] DownloadButton_Attrs = { android.R.attr.text };
	}
}
