/*
 * Draws a vertical column of letters and reports the letter under the finger while the user
 * touches or drags along it. onDraw divides the padded height evenly among the letters and stores
 * that slot height in itemHeight. onTouchEvent then uses itemHeight to turn a touch's y position
 * into a letter index. selectedIndex marks the highlighted letter during a gesture and is reset to
 * -1 when the gesture ends. The letter set comes from string array resources chosen by language
 * code.
 */
package com.zenrorio.ui;

import static java.lang.Math.max;
import static java.lang.Math.min;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.zenrorio.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import androidx.core.content.ContextCompat;

public final class AlphabetSidebarView extends View {

    public final Paint textPaint;
    public final Paint highlightPaint;
    public List<String> letters;
    public int selectedIndex;
    public float itemHeight;
    /**
     * Text size in pixels: 18dp by default, replaced by the first styled attribute when the layout
     * supplies attrs.
     */
    public float fontSize;

    public kotlin.jvm.functions.Function1<String, kotlin.Unit> letterTouchListener;

    public AlphabetSidebarView(final Context context,  final AttributeSet attrs) {
        super(context, attrs);
        letters = Collections.emptyList();
        final float density = getResources().getDisplayMetrics().density;
        fontSize = 18.0f * density;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, com.zenrorio.ResourceIds.ids);
            // Index 0 of the attribute array is read as a dimension; if it is absent, the 18dp
            // default stays.
            fontSize = a.getDimension(0, fontSize);
            a.recycle();
        }

        // Accessibility: als klickbar markieren und Beschriftung setzen
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(getResources().getString(R.string.search_hint));

        // Farben aus Ressourcen + Typo
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, R.color.alphabet_text));
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(ContextCompat.getColor(context, R.color.alphabet_highlight));

        // Standard Latin
        letters = loadAlphabet(R.array.alphabet_latin);

        // -1 means no letter is highlighted.
        selectedIndex = -1;
    }

    /**
     * Returns the resource's strings as a list, in resource order.
     */
    public final List<String> loadAlphabet( int resId) {
        String[] arr = getResources().getStringArray(resId);

        return kotlin.collections.ArraysKt.toList(arr);
    }

    @Override
    public final void onDraw( final Canvas canvas) {
        super.onDraw(canvas);

        if (letters.isEmpty()) return;

        final float startX = getPaddingLeft();
        final float topY = getPaddingTop();
        final float endX = getWidth() - getPaddingRight();
        final float bottomY = getHeight() - getPaddingBottom();

        final float width = endX - startX;
        final float height = max(0.0f, bottomY - topY);
        if (!(height > 0.0f)) return;

        // Example: 520 px of padded height and 26 letters give slots of 20 px each; touch handling
        // also divides by this value.
        itemHeight = height / (float) letters.size();

        float textBaseline;
        int i = 0;
        for (String letter : letters) {
            float centerX = startX + width / 2.0f;
            // Each letter sits at the vertical middle of its slot; with 20 px slots, index 3 is
            // centered 70 px below topY.
            float centerY = topY + (i * itemHeight) + (itemHeight / 2.0f);

            if (i == selectedIndex) {
                // The radius is slightly more than half the slot height, so the circle extends a
                // little past the selected letter's slot.
                canvas.drawCircle(centerX, centerY, itemHeight / 1.8f, highlightPaint);
            }
            // ascent is negative and descent positive, so subtracting their mean places the
            // baseline so the glyphs are centered vertically on centerY.
            textBaseline = centerY - ((textPaint.getFontMetrics().ascent + textPaint.getFontMetrics().descent) / 2.0f);
            canvas.drawText(letter, centerX, textBaseline, textPaint);

            i++;
        }
    }

    @Override
    public final boolean onTouchEvent( final MotionEvent event) {
        if (letters.isEmpty()) return false;

        // Ränder oben/unten
        final float topY = getPaddingTop();
        final float bottomY = getHeight() - getPaddingBottom();
        final float height = max(0.0f, bottomY - topY);
        if (!(height > 0.0f)) return false;

        // Divides the touch offset by the slot height from the last draw and clamps the result to
        // 0..last index. Example: 75 px below topY with 20 px slots gives index 3, and touches
        // above or below the column snap to the first or last letter. Before any draw, itemHeight
        // is 0 and the float division yields infinity or NaN; the int cast and the clamp also map
        // these into range.
        final int index = min(max((int) ((event.getY() - topY) / itemHeight), 0), kotlin.collections.CollectionsKt.getLastIndex(letters));

        return switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Feedback and the listener fire only when the index changes, so dragging within
                // one slot reports a letter once.
                if (index != selectedIndex) {
                    selectedIndex = index;
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    announceForAccessibility(letters.get(index));
                    if (letterTouchListener != null) {
                        letterTouchListener.invoke((letters.get(index)));
                    }
                    invalidate();
                }
                yield true;
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Ending the gesture clears the highlight and sends a click through the base View,
                // which reaches accessibility services and any click listener.
                selectedIndex = -1;
                invalidate();
                super.performClick();
                yield true;
            }

            default -> true;
        };
    }

    @Override
    public final boolean performClick() {
        // Returns true whether or not a click listener handled the click.
        super.performClick();

        return true;
    }

    public final void setAlphabetForLanguage( final String languageCode) {
        // languageCode must not be null; lowercasing with Locale.ROOT keeps the match independent
        // of the device locale.
        final String lang = languageCode.toLowerCase(Locale.ROOT);

        List<String> list;
        // The case values are the String hash codes of "ar", "ru" and "tr"; equals still guards
        // against other strings with the same hash. "zh" and every unmatched code are handled in
        // default, and any code other than "zh" falls back to the Latin alphabet.
        switch (lang.hashCode()) {
            case 3121:
                if (lang.equals("ar")) {
                    list = loadAlphabet(R.array.alphabet_ar);
                } else {
                    list = loadAlphabet(R.array.alphabet_latin);
                }
                break;
            case 3651:
                if (lang.equals("ru")) {
                    list = loadAlphabet(R.array.alphabet_ru);
                } else {
                    list = loadAlphabet(R.array.alphabet_latin);
                }
                break;
            case 3710:
                if (lang.equals("tr")) {
                    list = loadAlphabet(R.array.alphabet_tr);
                } else {
                    list = loadAlphabet(R.array.alphabet_latin);
                }
                break;
            default:
                if (lang.equals("zh")) {
                    list = loadAlphabet(R.array.alphabet_pinyin);
                    break;
                } else {
                    list = loadAlphabet(R.array.alphabet_latin);
                    break;
                }

        }

        letters = list;
        // A different letter count changes the slot heights, so both a layout pass and a redraw
        // are requested.
        requestLayout();
        invalidate();
    }

    /**
     * Passing null removes the listener; onTouchEvent checks for null before calling it.
     */
    public final void setOnLetterTouchListener( final kotlin.jvm.functions.Function1<String, kotlin.Unit> listener) {
        letterTouchListener = listener;
    }
}
