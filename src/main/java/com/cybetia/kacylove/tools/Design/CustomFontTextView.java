/*
 * Text view that maps the customFont attribute to a wider set of faces than the button and edit
 * text do: three Avenir Next weights, those same weights in italic, and a script face. Every
 * constructor passes the value to applyCustomFont. For the XML constructors it comes from the
 * CustomFontTextView styleable, and the code-only constructor passes 0. The typeface and a style
 * flag are then set together.
 */
package com.cybetia.kacylove.tools.Design;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetia.kacylove.R;

public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        super(context);
        applyCustomFont(context, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomFontTextView,
                0, 0);

        // An absent attribute reads as 0 and so gives regular Avenir.
        int cf = a.getInteger(R.styleable.CustomFontTextView_customFont, 0);
        a.recycle();
        applyCustomFont(context, cf);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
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
     * Mapping: 0 Regular, 1 DemiBold, 2 Bold, 3 to 5 the same three in italic, 20 the script face.
     * Any other value, such as 6 or 19, falls back to Regular.
     */
    private void applyCustomFont(Context context,int themeCustomFont) {
        Typeface customFont;
        // Starts as NORMAL; only the branches for 3, 4 and 5 change it to ITALIC.
        int typeFaceStyle = Typeface.NORMAL;
        if (themeCustomFont == 1){
            customFont = FontCache.getFont(context, "fonts/AvenirNext-DemiBold.ttf");
        }
        else if(themeCustomFont == 2){
            customFont = FontCache.getFont(context, "fonts/AvenirNext-Bold.ttf");
        }
        // values 3 to 5 use the same fonts rendered in italic
        else if(themeCustomFont == 3){
            customFont = FontCache.getFont(context, "fonts/AvenirNext-Regular.ttf");
            typeFaceStyle = Typeface.ITALIC;
        }
        else if(themeCustomFont == 4){
            customFont = FontCache.getFont(context, "fonts/AvenirNext-DemiBold.ttf");
            typeFaceStyle = Typeface.ITALIC;
        }
        else if(themeCustomFont == 5){
            customFont = FontCache.getFont(context, "fonts/AvenirNext-Bold.ttf");
            typeFaceStyle = Typeface.ITALIC;
        }
        else if(themeCustomFont == 20){
            customFont = FontCache.getFont(context, "fonts/SignPainter HouseScript Regular.ttf");
        }
        else{
            customFont = FontCache.getFont(context, "fonts/AvenirNext-Regular.ttf");
        }
        // With ITALIC, TextView slants the glyphs itself when the loaded typeface has no italic of
        // its own.
        setTypeface(customFont, typeFaceStyle);
    }
}
