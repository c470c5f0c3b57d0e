/*
 * Button that swaps its typeface for a bundled Avenir Next face fetched through FontCache. The
 * one-argument constructor always uses the regular face. The XML constructors read the integer
 * customFont attribute from the CustomFontTextView styleable, then pass it to the two-argument
 * applyCustomFont, which maps it to a font file. The chosen face is always applied with NORMAL
 * style.
 */
package com.cybetia.kacylove.tools.Design;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.cybetia.kacylove.R;

public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        super(context);
        applyCustomFont(context);
    }

    /**
     * Used only by the code-only constructor, so a button built without XML always gets the
     * regular face.
     */
    private void applyCustomFont(Context context) {
        Typeface customFont = FontCache.getFont(context, "fonts/AvenirNext-Regular.ttf");
        setTypeface(customFont, Typeface.NORMAL);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The CustomFontTextView styleable is shared by all three custom widgets, so one
        // customFont attribute drives each of them.
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomFontTextView,
                0, 0);

        // A missing attribute yields the default 0, which selects the regular face.
        int cf = a.getInteger(R.styleable.CustomFontTextView_customFont, 0);
        // The value is read into cf before recycling, because the TypedArray must not be used once
        // recycled.
        a.recycle();
        applyCustomFont(context, cf);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomFontTextView,
                0, 0);

        int cf = a.getInteger(R.styleable.CustomFontTextView_customFont, 0);
        a.recycle();
        applyCustomFont(context, cf);
    }

    /**
     * Maps 1 to DemiBold and 2 to Bold; every other value, 3 for example, falls through to
     * Regular.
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
