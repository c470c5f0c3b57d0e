/*
 * Edit text that applies the same customFont-to-Avenir mapping as CustomButton and also reports
 * back-key presses made while the soft keyboard is open. onKeyPreIme sees keys before the input
 * method does. When back is released, it hands the registered EditTextImeBackListener this view
 * and its current text. The event then goes on to the default handling. Without XML the font value
 * is 0, which gives the regular face.
 */
package com.cybetia.kacylove.tools.Design;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.cybetia.kacylove.R;

public class CustomEditText extends AppCompatEditText {
    /**
     * Stays null until setOnEditTextImeBackListener is called; while null, back presses are passed
     * on without a callback.
     */
    private EditTextImeBackListener mOnImeBack;
    public CustomEditText(Context context) {
        super(context);
        applyCustomFont(context, 0);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomFontTextView,
                0, 0);

        int cf = a.getInteger(R.styleable.CustomFontTextView_customFont, 0);
        a.recycle();
        applyCustomFont(context, cf);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomFontTextView,
                0, 0);

        int cf = a.getInteger(R.styleable.CustomFontTextView_customFont, 0);
        a.recycle();
        applyCustomFont(context, cf);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP is matched, so one press of back fires the listener once rather than for
        // both down and up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null){
                mOnImeBack.onImeBack(this, this.getText().toString());
            }
        }
        // The superclass result is returned, so the key is not consumed here and default back
        // handling still runs after the listener.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnEditTextImeBackListener(EditTextImeBackListener listener){
        mOnImeBack = listener;
    }

    /**
     * 1 gives DemiBold, 2 gives Bold, any other value gives Regular.
     */
    private void applyCustomFont(Context context,int themeCustomFont) {
        Typeface customFont ;
        if (themeCustomFont == 1)
            customFont = FontCache.getFont(context, "fonts/AvenirNext-DemiBold.ttf");
        else if(themeCustomFont == 2)
            customFont = FontCache.getFont(context, "fonts/AvenirNext-Bold.ttf");
        else
            customFont = FontCache.getFont(context, "fonts/AvenirNext-Regular.ttf");

        setTypeface(customFont, Typeface.NORMAL);
    }
}
