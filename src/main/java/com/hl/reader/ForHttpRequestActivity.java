/*
 * Builds a BookFetcher with this activity and a null second argument on creation, then has it
 * fetch and log one fixed page.
 */
package com.hl.reader;

import android.app.Activity;
import android.os.Bundle;

import com.hl.reader.network.BookFetcher;

public class ForHttpRequestActivity extends Activity {

	BookFetcher crawler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		crawler = new BookFetcher(this, null);

		crawler.fetchAndLog("http://www.wenxuemi.com/");
	}

}
