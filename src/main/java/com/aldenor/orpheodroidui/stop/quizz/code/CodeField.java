/*
 * Shows a row of one-character boxes built from an answer pattern. Letters become empty slots:
 * appendCharacter fills them left to right and the back button clears them from the right. Space,
 * hyphen and apostrophe appear as fixed boxes. getText joins every box, fixed ones included, so it
 * can be compared with the pattern as it stands. Only the slot text is saved and restored with the
 * instance state. setPattern must run before the other methods have slots or boxes to work on.
 */
package com.aldenor.orpheodroidui.stop.quizz.code;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodeField extends FrameLayout {
    /**
     * These characters are shown as fixed boxes rather than typed, and StopQuizzCodeFragment also
     * strips them from the keyboard.
     */
    static final List<String> SPECIAL_CHARS = Arrays.asList(" ", "-", "'");
    private final ViewGroup areaContainer;
    private final ViewGroup keysContainer;
    /**
     * Only the editable boxes, in pattern order; the fixed boxes live in keysContainer alone.
     */
    private final List<EditText> slots = new ArrayList<>();
    private final Animation shakeAnimation;

    public CodeField(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_code_field, this, true);
        areaContainer = findViewById(R.id.code_field_area);
        keysContainer = findViewById(R.id.code_field_keys);
        findViewById(R.id.code_field_back).setOnClickListener(v -> back());
        shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
    }

    /**
     * Replaces the boxes and slots of an earlier pattern.
     */
    public synchronized void setPattern(String pattern) {
        keysContainer.removeAllViews();
        slots.clear();
        for (int i = 0; i < pattern.length(); i++) {
            final String item = Character.toString(pattern.charAt(i));
            // Every box is an EditText, so regular boxes can be cast into slots; fixed boxes just
            // show their character with no background.
            final TextView key = new EditText(getContext());

            if (!SPECIAL_CHARS.contains(item)) {
                // Regular item
                slots.add((EditText) key);
            } else {
                // Special char
                key.setText(item);
                key.setBackground(null);
            }

            key.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textH6));
            key.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            key.setGravity(Gravity.CENTER_HORIZONTAL);
            // The boxes cannot take focus, so the system keyboard never opens and text arrives
            // only through appendCharacter and setSlotsText.
            key.setFocusable(false);
            key.setFocusableInTouchMode(false);

            keysContainer.addView(
                    key,
                    (int) getResources().getDimension(R.dimen.quizz_code_input_char_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    public synchronized void setTextColor(Integer color) {
        if (color != null) {
            for (int i = 0; i < keysContainer.getChildCount(); i++) {
                TextView key = (TextView) keysContainer.getChildAt(i);
                key.setTextColor(color);
            }
        }
    }

    /**
     * Empties only the rightmost filled slot; for example, slots "A", "B", "" clear "B". Nothing
     * happens when all slots are empty.
     */
    private synchronized void back() {
        for (int i = slots.size() - 1; i >= 0; i--) {
            final EditText slot = slots.get(i);

            if (slot.getText().length() > 0) {
                slot.setText(null);
                return;
            }
        }
    }

    public synchronized void clear() {
        areaContainer.startAnimation(shakeAnimation);

        for (EditText slot : slots) {
            slot.setText(null);
        }
    }

    /**
     * Fills the first empty slot with the upper-cased letter; once every slot is full, further
     * letters are dropped. For the pattern "A-B", typing 'a' then 'b' makes getText return "A-B".
     */
    public void appendCharacter(char letter) {
        for (EditText slot : slots) {
            if (slot.getText().length() == 0) {
                slot.setText(Character.toString(letter).toUpperCase());
                break;
            }
        }
    }

    /**
     * Empty slots add nothing, so the length equals the pattern length only when every slot is
     * filled; for "A-B" with no input the result is "-".
     */
    public String getText() {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < keysContainer.getChildCount(); i++) {
            final TextView key = (TextView) keysContainer.getChildAt(i);
            builder.append(key.getText());
        }

        return builder.toString();
    }

    public void setAreaBackgroundColor(Integer color) {
        ColorUtils.setBackgroundColor(areaContainer, color);
    }

    private String getSlotsText() {
        StringBuilder builder = new StringBuilder();

        for (EditText slot : slots) {
            builder.append(slot.getText());
        }

        return builder.toString();
    }

    /**
     * Characters beyond the number of slots are ignored, and slots past the end of the text are
     * cleared.
     */
    private void setSlotsText(String text) {
        for (int i = 0; i < slots.size(); i++) {
            slots.get(i).setText(
                i < text.length()
                        ? Character.toString(text.charAt(i))
                        : null
            );
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the parent state together with the typed slot text in one Bundle, which
        // onRestoreInstanceState unpacks.
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putString("text", getSlotsText());

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restores the typed characters into the slots that setPattern has already rebuilt,
            // then hands the parent its own saved state.
            setSlotsText(bundle.getString("text"));
            state = bundle.getParcelable("super");
        }

        super.onRestoreInstanceState(state);
    }
}
