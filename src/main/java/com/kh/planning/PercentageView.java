/*
 * Builds a vertical stack of colored bands, one per nonzero amount, each as tall as its share of
 * Total applied to Height and labeled with type, rounded percent and raw amount. addType reads
 * Height and Total at call time, so setHeight and setTotal must run first; bands already added
 * keep their sizes.
 */
package com.kh.planning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Formatter;

public class PercentageView extends LinearLayout {

    /**
     * Pixel height shared among all bands in proportion to their amounts.
     */
    private int Height;
    /**
     * Denominator for each band's share; when it equals the sum of added amounts, the bands
     * together span Height, give or take rounding.
     */
    private int Total;


    /*************************************************************
     * Constructor
     *************************************************************/
    public PercentageView(Context context) {
        super(context);
        init();
    }

    /*************************************************************
     * Constructor
     *************************************************************/
    public PercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /*************************************************************
     * Constructor
     *************************************************************/
    public PercentageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /*************************************************************
     * Intial the view
     *************************************************************/
    private void init() {
        // Vertical, so bands stack top to bottom in the order addType is called.
        setOrientation(LinearLayout.VERTICAL);
    }

    /*************************************************************
     * Set the total height used for the items
     *************************************************************/
    public void setHeight(int Height) {
        this.Height = Height;
    }

    /*************************************************************
     * Set Total item count
     *************************************************************/
    public void setTotal(int Total) {
        this.Total = Total;
    }

    /*************************************************************
     * Add item by the amount
     *************************************************************/
    public void addType(String Type, int Amount, int Color) {
        // A zero amount adds no band, so no empty row or 0% label appears.
        if (0 == Amount) {
            return;
        }
        //Create the TextView
        TextView tv = new TextView(getContext());
        //Create the Layout
        float Ratio = (float)Amount / Total;
        // Example: Height 400, Total 8, Amount 1 gives Ratio 0.125, Percentage 12.5 and Pixel 50;
        // Math.rint rounds halves to even, so the label shows 12% and the band is 50 pixels tall.
        float Percentage = Ratio * 100.0f;
        float Pixel = Height * Ratio;
        Formatter fm = new Formatter();
        fm.format(
            "%s %d%%(%d)", 
            Type, 
            (int)Math.rint(Percentage), 
            Amount
        );
        tv.setText(fm.toString());
        tv.setTextColor(getResources().getColor(R.color.default_background_color));
        tv.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, 
            LinearLayout.LayoutParams.FILL_PARENT
        ));
        tv.setGravity(Gravity.CENTER);
        //Create the LinearLayout for background
        LinearLayout llBackground = new LinearLayout(getContext());
        llBackground.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, 
            (int)Math.rint(Pixel)
        ));
        // Color is used as a drawable or color resource id, not as a packed color value.
        llBackground.setBackgroundResource(Color);
        llBackground.setGravity(Gravity.CENTER_HORIZONTAL);
        //Combine
        llBackground.addView(tv);
        addView(llBackground);

        fm.close();
    }
}
