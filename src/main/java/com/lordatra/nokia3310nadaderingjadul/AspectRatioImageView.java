/*
 * Sizes an image view from its drawable's intrinsic proportions. The constructor reads, once,
 * which dimension drives the size, an optional ancestor id and two ratios from XML attributes.
 * onMeasure first caps the room available to the content: it takes the incoming spec sizes minus
 * padding and, if set, lowers them to a fraction of the named ancestor's size. It then scales the
 * drawable into that room and passes EXACTLY specs to ImageView.onMeasure. Without a drawable,
 * intrinsic size or driving flag, it measures as a plain ImageView.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Implementation of an ImageView that maintains aspect ratio during resizing
 */
public class AspectRatioImageView extends ImageView
{
    private final boolean widthDriven;
    private final boolean heightDriven;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 marks width-driven and bit 2 height-driven, so a value of 3 sets both and any
        // other bits are dropped.
        int sizing = styledAttrs.getInt(R.styleable.AspectRatioImageView_driven, 0) & (1 | 2); // keep only the sizing flags
        widthDriven = (sizing & 1) == 1;
        heightDriven = (sizing & 2) == 2;
        // -1 means no ancestor constraint, and the ancestor lookup in onMeasure is skipped.
        ratioParentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Padding totals are taken off so scaling works on the content area, and are added back to
        // the final sizes.
        int rw = getPaddingLeft() + getPaddingRight();
        int rh = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - rw;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - rh;
        // With both ratios at 1.0 the ancestor is ignored, even when an id is given.
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Walks up the view tree to the first ancestor whose id matches; a non-View parent at
            // the root ends the search with no cap.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null)
            {

                if (parent.getId() == ratioParentId)
                {
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    if (parentParams != null)
                    {
                        double reqWidth;
                        double reqHeight;
                        // A fixed layout width is used as is; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the measured width from an earlier pass.
                        // Example: widthRatio 0.5, layout width 400, horizontal padding 20 gives
                        // reqWidth 180.
                        if (parentParams.width > 0)
                            reqWidth = widthRatio * parentParams.width - rw;
                        else
                            reqWidth = widthRatio * parent.getMeasuredWidth() - rw;
                        if (parentParams.height > 0)
                            reqHeight = heightRatio * parentParams.height - rh;
                        else
                            reqHeight = heightRatio * parent.getMeasuredHeight() - rh;
                        // The ancestor can only shrink the room, never enlarge it, and a
                        // non-positive result is ignored.
                        if (reqHeight > 0.0 && maxHeight > reqHeight)
                            maxHeight = reqHeight;
                        if (reqWidth > 0.0 && maxWidth > reqWidth)
                            maxWidth = reqWidth;
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }
        Drawable d = getDrawable();
        if (d != null)
        {
            if (widthDriven && heightDriven)
            {
                // Get image size
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Drawables that report no intrinsic size (such as a plain color) fall back to
                // default measuring.
                if (w > 0 && h > 0)
                {
                    // Scale proportionally
                    double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    w *= ratio;
                    h *= ratio;
                    // Set size
                    int width = (int) (w + 0.5) + rw, height = (int) (h + 0.5) + rh;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec
                            .makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (widthDriven)
            {
                // Get image size
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Width comes from the incoming spec; only the height is forced. Example: 300 of
                // room for a 200x100 image gives height 300*100/200 = 150 plus vertical padding.
                if (w > 0.0)
                {
                    // Scale proportionally
                    h = maxWidth * h / w;
                    // Set size
                    int height = (int) (h + 0.5) + rh;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (heightDriven)
            {
                // Get image size
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Mirror of the width-driven case: height keeps its spec and the width is derived
                // from it and forced to EXACTLY.
                if (h > 0.0)
                {
                    // Scale proportionally
                    w = w * maxHeight / h;
                    // Set size
                    int width = (int) (w + 0.5) + rw;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
