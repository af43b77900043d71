/*
 * ScrollView that forwards each scroll-position change to a single listener you can set. Setting a
 * new listener replaces the previous one, and null removes it.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DetailScrollView extends ScrollView {


    public DetailScrollView(Context context){
        super(context);
    }

    public DetailScrollView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public DetailScrollView(Context context,AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
    }

    public interface OnScrollChangedListener{
        public void onScrolled(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener scrollListener;

    public OnScrollChangedListener getOnScrollChangedListener(){
        return scrollListener;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener){
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null)
            scrollListener.onScrolled(l, t, oldl, oldt);
    }
}
