package com.mivorio.dev842139.app1004651;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean  heightFromWidth;    // Weight by width
  private final boolean  widthFromHeight;    // Weight by height
  // Id of parent & relative size
  private final int      parentId;
  private final double   widthRatio;
  private final double   heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // aspectFlags is a bit set: 1 derives height from width, 2 derives width from height, and 3
    // sets both.
    heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
    widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
    // Defaults are no parent and ratios of 1.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int w = MeasureSpec.getSize(widthMeasureSpec);
    int h = MeasureSpec.getSize(heightMeasureSpec);
    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();
    double maxW = w - hPadding;
    double maxH = h - vPadding;
    // Adjust maxW and maxH based on parent layout params
    if(parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      @SuppressWarnings("ConstantConditions")
      View ancestor = (View)getParent();
      // Stops at the first ancestor whose id matches. If none matches, maxW and maxH stay as given
      // by the specs.
      for(; ancestor != null; ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null) {
        if(ancestor.getId() == parentId) {
          ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
          if(lp != null) {
            double pw;
            double ph;
            // A fixed layout size wins. MATCH_PARENT, WRAP_CONTENT or 0 fall back to the measured
            // size. Example: 1000 * 0.5 - 20 padding = 480.
            if(lp.width > 0) {
              pw = lp.width;
            } else
              pw = ancestor.getMeasuredWidth();
            pw *= widthRatio;
            pw -= hPadding;
            if(lp.height > 0) {
              ph = lp.height;
            } else
              ph = ancestor.getMeasuredHeight();
            ph *= heightRatio;
            ph -= vPadding;
            // Only use the calculated width if it is positive and smaller than the current maximum
            if(pw > 0 && maxW > pw) {
              maxW = pw; }
            // Only use the calculated height if it is positive and smaller than the current maximum
            if(ph > 0 && maxH > ph) {
              maxH = ph; } }
          break; } } }
    Drawable d = getDrawable();
    if(d != null) {
      // Based on the specified size we translate this to a new size
      if(heightFromWidth && widthFromHeight) {
        // Choose the smaller effective scale factor, based on whichever dimension is smaller
        double dw = d.getIntrinsicWidth();
        double dh = d.getIntrinsicHeight();
        // Non-positive intrinsic sizes (e.g. -1 for a plain color) fall back to normal measuring.
        if(dw > 0 && dh > 0) {
          // Fits inside both bounds. For a 200x100 drawable with maxW 400 and maxH 100, scale =
          // min(2, 1) = 1, giving 200x100 plus padding. Adding 0.5 rounds.
          double scale = Math.min(Math.abs(maxW / dw), Math.abs(maxH / dh));
          super.onMeasure(MeasureSpec.makeMeasureSpec(hPadding + (int)((dw * scale) + 0.5), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(vPadding + (int)((dh * scale) + 0.5), MeasureSpec.EXACTLY)); }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if(heightFromWidth) {
        double dw = d.getIntrinsicWidth();
        if(dw > 0) {
          // Example: a 100x50 drawable with maxW 300 gets height 150. The width spec passes
          // through unchanged.
          int scaledHeight = (int)((maxW * d.getIntrinsicHeight() / dw) + 0.5);
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(vPadding + scaledHeight, MeasureSpec.EXACTLY)); }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if(widthFromHeight) {
        double dh = d.getIntrinsicHeight();
        if(dh > 0) {
          // Example: a 100x50 drawable with maxH 100 gets width 200. The height spec passes
          // through unchanged.
          int scaledWidth = (int)((maxH * d.getIntrinsicWidth() / dh) + 0.5);
          super.onMeasure(MeasureSpec.makeMeasureSpec(hPadding + scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec); }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else
        // No changes
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else
      // Do not apply any changes
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
