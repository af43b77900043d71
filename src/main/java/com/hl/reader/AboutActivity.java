/*
 * Shows the about screen: the title bar gets its title and back icon, and its left button finishes
 * the activity. onCreate adds the activity to ItemHolder.items and onDestroy removes it, so the
 * list holds it only while it exists.
 */
package com.hl.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.hl.reader.ui.widget.TitleBar;
import com.hl.reader.util.ItemHolder;

public class AboutActivity extends Activity implements View.OnClickListener {
    private String tag = getClass().getSimpleName();

    TitleBar titleBar;

    @Override
    public void onClick(View v) {
        // Only the title bar's left button is handled; other ids fall through.
        switch (v.getId()) {
            case R.id.titlebar_leftbutton: {
                finish();
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ItemHolder.items.add(this);
        setContentView(R.layout.layout_about);
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setRightTextTitleInfo(R.string.action_about, R.drawable.selector_title_back, 0);
        titleBar.getLeftButton().setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ItemHolder.items.remove(this);
    }
}
