/*
 * A LinearLayout that reads a fade duration from its XML attributes and loads a fade animation
 * when it is inflated. A listener hides the view when an animation it is attached to ends. A
 * saved-state class carries a single int through a Parcel.
 */
package com.mivorio.dev842139.app1004651;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read with no default style attribute or resource, and the typed array is
        // recycled right after the one value is taken from it.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the layout XML leaves the attribute out, the same value the field
        // starts with.
        duration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            // GONE also removes the panel from layout, so neighbouring views take its space once
            // the animation finishes.
            setVisibility(GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int value;

        /**
         * Reads the superclass state first and the int second, matching the write order in
         * writeToParcel; changing one order without the other restores a wrong value.
         */
        private SavedState(final Parcel p) {
            super(p);
            value = p.readInt();
        }

        @Override
        public void writeToParcel(final Parcel p, final int flags) {
            super.writeToParcel(p, flags);
            p.writeInt(value);
        }

        /**
         * Lets the framework rebuild this state from a Parcel when the view is restored.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }
}
