/*
 * Lays out a wrapping, centered set of square buttons, one per character, and passes each press to
 * a KeyListener. setKeys replaces any earlier buttons. The listener field is read at click time,
 * so setKeyListener may be called before or after setKeys.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.aldenor.orpheodroidui.R;

public class CodeKeyboard extends FlexboxLayout {
    private KeyListener keyListener;

    public CodeKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlexWrap(FlexWrap.WRAP);
        setAlignItems(AlignItems.CENTER);
        setJustifyContent(JustifyContent.CENTER);
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /**
     * A null color leaves the button's default background or text color.
     */
    public void setKeys(char[] keys, Integer bgColor, Integer textColor) {
        removeAllViews();

        for (char key : keys) {
            final Button keyView = new Button(getContext());
            keyView.setText(Character.toString(key));
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textH5));
            // The lambda captures this button's character and reads keyListener when clicked; with
            // no listener the press is ignored.
            keyView.setOnClickListener(v -> {
                if (keyListener != null) {
                    keyListener.onKeyPressed(key);
                }
            });

            ColorUtils.setBackgroundColor(keyView, bgColor);
            ColorUtils.setTextColor(keyView, textColor);

            final int keySize = (int) getResources().getDimension(R.dimen.quizz_code_key_size);
            addView(keyView, keySize, keySize);
        }
    }

    interface KeyListener {
        void onKeyPressed(char key);
    }
}
