/*
 * EditText that shows a clear icon at its right edge while it has focus and holds text, and
 * empties the text when the icon is tapped. Focus changes and text changes both call
 * setClearIconVisible. This adds or removes the right compound drawable, and onTouchEvent uses
 * that same drawable to decide whether the icon is present.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.hl.reader.R;

public class ClearEditText extends EditText implements TextWatcher,
        View.OnFocusChangeListener {

    private Drawable clearIcon;
    private boolean hasFocus;

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Index 2 is the right drawable, because getCompoundDrawables returns left, top, right,
        // bottom. A right drawable set in XML is used as the icon; otherwise the delete image is
        // used.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.mipmap.btn_icon_delete);
        }
        // Explicit bounds are required because setCompoundDrawables draws the drawable with
        // whatever bounds it already has. Without them, the icon would have zero size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

    @Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
        // While the field is unfocused, the icon stays hidden no matter how the text changes.
        if(hasFocus){
            setClearIconVisible(text.length() > 0);
        }
	}

    @Override
	public void afterTextChanged(Editable edit) {
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The right drawable is only present while the icon is shown, so a tap in that area
            // with the icon hidden clears nothing.
            if (getCompoundDrawables()[2] != null) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int iconHeight = getCompoundDrawables()[2].getBounds().height();
                // The hit box is the icon's height, centred vertically. For example, with a view
                // 100 tall and an icon 40 tall, boxTop is 30 and y must lie strictly between 30
                // and 70.
                int boxTop = (getHeight() - iconHeight) / 2;
                // Horizontally, the hit box spans the right area between the drawable padding and
                // the plain right padding.
                boolean inHorizontal = ((x > (getWidth() - getTotalPaddingRight()))
                        && (x < (getWidth() - getPaddingRight())));
                boolean inVertical = ((y > boxTop) && (y < (boxTop + iconHeight)));
                boolean touchedIcon = inVertical && inHorizontal;
                if (touchedIcon)
                    setText("");
            }
        }
        // The event is always passed on, so normal cursor and selection handling still runs after
        // a clear.
        return super.onTouchEvent(event);
    }

    protected void setClearIconVisible(boolean show) {
        Drawable right = show ? clearIcon : null;
        // The other three compound drawables are kept as they are.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

}
