/*
 * Abstract base for table cells. Each cell inflates a layout chosen by the subclass into this
 * LinearLayout and then lets the subclass find its views in initViews. The border color and the
 * two gradient color pairs are static, loaded from resources on the first construction and shared
 * by every instance. applyBackground picks a drawable from the cell's position in its IndexPath
 * and insets it 10 pixels at the sides.
 */
package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belrazo.binder.widget.uitableview.listener.AccessoryListener;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.jhk.R;

public abstract class TableCellBase extends LinearLayout {
    protected AccessoryListener accessoryListener;
    protected IndexPath indexPath;
    public static int[] normalGradientColors;
    public static int[] pressedGradientColors;
    
    /**
     * Integer.MIN_VALUE marks the static colors as not yet loaded.
     */
    protected static int borderColor = Integer.MIN_VALUE;

    public TableCellBase(Context context, IndexPath indexPath) {
        super(context);
        this.indexPath = indexPath;
        // Only the first cell constructed reads these resources; later cells reuse the same static
        // values.
        if (borderColor == Integer.MIN_VALUE) {
            borderColor = resolveColor(R.color.cell_border);
            normalGradientColors = new int[] { getResources().getColor(R.color.base_start_color_line_default),			
            								   getResources().getColor(R.color.base_end_color_line_default)};
            
            pressedGradientColors = new int[] {getResources().getColor(R.color.base_start_color_line_pressed), 	
            									getResources().getColor(R.color.base_end_color_line_pressed)};
        }
        // getLayoutId and initViews run inside this constructor, before subclass field
        // initializers, so subclasses must not rely on their own initialized fields in those
        // methods.
        final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (vi != null) {
            vi.inflate(getLayoutId(), this);
        }
        initViews();
    }
    
    /**
     * Reset back ground with default colors
     */
    public void resetBackground()
    {
    	applyBackground(normalGradientColors, pressedGradientColors);
    }
    /**
     * indexPath must be non-null here. One row gets input_single; the first of several gets
     * input_top when pressedColor is non-empty and input_top_default otherwise; the last gets
     * input_bottom; all others get input_middle.
     */
    public void applyBackground(int[] normalColor, int[] pressedColor) {
		Drawable shape = null;       
		if (indexPath.getRowCount() == 1) {
			shape = super.getResources().getDrawable(R.drawable.input_single);
		 }else if(indexPath.isFirstRow()) {
			if (pressedColor != null && pressedColor.length != 0) {				
		        shape = super.getResources().getDrawable(R.drawable.input_top);        
            } 
		     else  {				
		        shape = super.getResources().getDrawable(R.drawable.input_top_default);        
		     }                
        }   
		else if(indexPath.isLastRow())  {
			shape = super.getResources().getDrawable(R.drawable.input_bottom);        
        } else {
        	shape = super.getResources().getDrawable(R.drawable.input_middle);        
        }	
		 
        // InsetDrawable takes pixels: 10 on each side, plus 10 at the bottom only when the path
        // has bottom spacing.
        int bottom = (indexPath.hasBottomSpacing()) ? 10 : 0;
		InsetDrawable iShape = new InsetDrawable(shape, 10, 0, 10, bottom);		
		setBackgroundDrawable(iShape);
    }
    
    public AccessoryListener getInternalAccessoryListener() {
        return accessoryListener;
    }
    protected abstract void initViews();
    
    protected int resolveColor(int color) {
        return getResources().getColor(color);
    }

    protected abstract int getLayoutId();

    public void setInternalAccessoryListener(final AccessoryListener accessoryListener) {
        this.accessoryListener = accessoryListener;
    }

    /**
     * @param indexPath the indexPath to set
     */
    public void setIndexPath(IndexPath indexPath) {
        this.indexPath = indexPath;
    }

    /**
     * @return the indexPath
     */
    public IndexPath getIndexPath() {
        return indexPath;
    }
}
