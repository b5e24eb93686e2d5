package com.pelveren.claudia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to the drawable's aspect ratio along the enabled dimensions, optionally capping the
 * available space at a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

	// Defines which dimensions to use (none by default)
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	
	// Defines the reference view - uses width and height as widthRatio and heightRatio of its dimensions
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio; 
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
	    // Setup configuration
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectScale is a bit set: 0x1 enables width scaling and 0x2 enables height scaling. With
        // both bits set, the image is scaled to fit inside both dimensions.
        scaleByWidth = ((ta.getInt(R.styleable.AspectRatioImageView_aspectScale, 0x0) & 0x1) == 0x1);
        scaleByHeight = ((ta.getInt(R.styleable.AspectRatioImageView_aspectScale, 0x0) & 0x2) == 0x2);
        // -1 means no reference view.
        referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        ta.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Get measured widths
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Get padding info
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        
        // Size available for the image, without padding
        double minViewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double minViewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        
        // Check if a reference view is passed as a reference
        if((referenceViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
        	
        	// Walk the view's hierarchy searching for the referenced view
        	View referenceView;
        	ViewParent parent = getParent();
            // Only ancestors are searched. The walk ends at the first match, or when the parent is
            // no longer a View.
            while(parent instanceof View) {
            	View v = (View) parent;
            	
            	// Check if we found the referenced view
            	if(v.getId() == referenceViewId) {
            		referenceView = v;
                	ViewGroup.LayoutParams params = referenceView.getLayoutParams();
                	
                	// Referenced view has layout parameters?
                	if(params != null) {
                		// Get the size of the referenced view using layout parameters or, if they're not set, using actual sizes
                		double refViewWidth = ((params.width > 0) ? params.width : referenceView.getMeasuredWidth());
                		double refViewHeight = ((params.height > 0) ? params.height : referenceView.getMeasuredHeight());
                		
                		// Limit the available size to a ratio of referenceView's size
                		refViewWidth = refViewWidth * widthRatio - paddingX;
                		refViewHeight = refViewHeight * heightRatio - paddingY;
                		// The cap only ever shrinks the space, and only when the ratio leaves a
                		// positive size.
                		if(refViewWidth > 0 && minViewWidth > refViewWidth) {
                			minViewWidth = refViewWidth;
                		}
                		if(refViewHeight > 0 && minViewHeight > refViewHeight) {
                			minViewHeight = refViewHeight;
                		}
                	}
            		break;
            	}
            	
            	// Use parent's parent
            	parent = v.getParent();
            }
        }
        
		Drawable d = getDrawable();		
		if (d != null) {
			if (scaleByWidth && scaleByHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale keeps the whole image inside both limits. For example, a
					// 200x100 drawable in 300x300 gets min(1.5, 3.0) = 1.5 and becomes 300x150.
					// An unspecified dimension sets no limit, so the other one's scale is taken.
					final double multiplier = Math.min(
		            		widthSpecMode == MeasureSpec.UNSPECIFIED && heightSpecMode != MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(minViewWidth / intrinsicWidth), 
		            		heightSpecMode == MeasureSpec.UNSPECIFIED && widthSpecMode != MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(minViewHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
					// sizes.
					widthSpecSize = (int) (intrinsicWidth * multiplier + 0.5);
					heightSpecSize = (int) (intrinsicHeight * multiplier + 0.5);
					
					// Add padding
	                widthSpecSize += paddingX;
	                heightSpecSize += paddingY;
	                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY);
	                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
	                
			    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Drawables without an intrinsic size are measured normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else 
			if (scaleByWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Width keeps its incoming spec and height follows it. For example, 300 wide
					// with a 200x100 drawable gives 150 plus vertical padding.
					heightSpecSize = (int) (minViewWidth * intrinsicHeight / intrinsicWidth + 0.5);
					heightSpecSize += paddingY;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
				
			    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else 
			if (scaleByHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// Height keeps its incoming spec and width follows the drawable's ratio.
					widthSpecSize = (int) (minViewHeight * intrinsicWidth / intrinsicHeight + 0.5);
					widthSpecSize += paddingX;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY);
				
			    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

    }
}
