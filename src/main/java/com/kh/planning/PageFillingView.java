/*
 * Inflates a fixed layout into a container sized to 95% of the window height, wires a rating
 * element to open a store link, and can reveal an ad note with a text field and refresh button.
 * Every constructor runs init, so the container exists before showAdPlaying or hideAdPlaying look
 * views up in it. A refresh click hands the typed text to the listener given to showAdPlaying,
 * then clears the field and hides the keyboard.
 */
package com.kh.planning;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class PageFillingView extends LinearLayout {
    /**
     * Input field found by showAdPlaying; the refresh listener reads and clears it, so it is only
     * set once showAdPlaying has run.
     */
    private EditText ConditionText;
    /**
     * Callback from the latest showAdPlaying call; the click handler reads this field at click
     * time rather than capturing it.
     */
    private AdRefreshClickListener OnAdRefresh;
    private LinearLayout Container;

    /*************************************************************
     * Constructor
     *************************************************************/
    public PageFillingView(Context context) {

        super(context);
        init();
    }

    /*************************************************************
     * Constructor
     *************************************************************/
    public PageFillingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /*************************************************************
     * Constructor
     *************************************************************/
    public PageFillingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /*************************************************************
     * init
     *************************************************************/
    private void init() {
        // Inflating with a null parent ignores the layout root's own layout parameters, which is
        // why explicit parameters are set on the next lines.
        Container = (LinearLayout) LayoutInflater.from(getContext())
            .inflate(R.layout.page_filling, null);

        // Full width and 95% of the window height; the multiplication happens before the integer
        // division, so a 1000-pixel window gives 1000*95/100 = 950 rather than 1000*(95/100) = 0.
        LinearLayout.LayoutParams LPContainer = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            Helper.getWindowHeight(getContext()) * 95/100
        );
        Container.setLayoutParams(LPContainer);
        View vRating = Container.findViewById(R.id.page_filling_rating);
        vRating.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View InflatedView) {
                    try {
                        // First tries the store URI; if no activity can handle it, the catch falls
                        // back to the web URI, and if that also fails the click does nothing.
                        Intent GotoMarket = new Intent(Intent.ACTION_VIEW);
                        GotoMarket.setData(Uri.parse(Constants.MarketUri));
                        InflatedView.getContext().startActivity(GotoMarket);
                    } catch(ActivityNotFoundException AnfEx) {
                        //Click on Market link using browser
                        try {
                            Intent GotoWeb = new Intent(Intent.ACTION_VIEW);
                            GotoWeb.setData(Uri.parse(Constants.MarketWebUri));
                            InflatedView.getContext().startActivity(GotoWeb);
                        }
                        catch (ActivityNotFoundException Anf) {
                        }
                    }
                }
            }
        );
        addView(Container);
    }

    /*************************************************************
     * showAdPlaying - Show a note if ad is playing, and the refresh button to reset ad.
     *************************************************************/
    public void showAdPlaying(AdRefreshClickListener OnRefreshClick) {
        // Each lookup relies on these ids existing under Container; findViewById would otherwise
        // return null and the following call would throw.
        View vNote = Container.findViewById(R.id.page_filling_play_with_ad_note);
        vNote.setVisibility(View.VISIBLE);
        LinearLayout llRefresh =
            (LinearLayout)Container.findViewById(R.id.page_filling_play_with_ad);
        llRefresh.setVisibility(View.VISIBLE);
        ConditionText = (EditText)Container.findViewById(R.id.page_filling_play_with_ad_condition);
        ConditionText.setVisibility(View.VISIBLE);
        Button RefreshButton = 
            (Button)llRefresh.findViewById(R.id.page_filling_refresh_ad);
        // Stored before the button listener is attached; calling showAdPlaying again replaces both
        // the stored callback and the button's listener.
        OnAdRefresh = OnRefreshClick;
        RefreshButton.setOnClickListener(
            new RefreshButtonListener(this)
        );
    }

    /*************************************************************
     * Hide the ad notice and the refresh area
     *************************************************************/
    public void hideAdPlaying() {
        // GONE, unlike INVISIBLE, also frees the space the note and refresh row took in the
        // layout.
        View vNote = Container.findViewById(R.id.page_filling_play_with_ad_note);
        vNote.setVisibility(View.GONE);
        LinearLayout llRefresh =
            (LinearLayout)Container.findViewById(R.id.page_filling_play_with_ad);
        llRefresh.setVisibility(View.GONE);
    }

    /*************************************************************
     * Click Listener for the refresh button
     *************************************************************/
    private static class RefreshButtonListener implements View.OnClickListener {

        /**
         * Weak reference so the button's listener does not by itself keep the view reachable; once
         * the view is collected, clicks are ignored.
         */
        private WeakReference<PageFillingView> OwnerRef;

        public RefreshButtonListener(PageFillingView owner) {
            OwnerRef = new WeakReference<PageFillingView>(owner);
        }

        @Override
        public void onClick(View v) {
            PageFillingView Owner = OwnerRef.get();
            if (Owner != null) {
                // The text is passed to the callback before the field is cleared; swapping these
                // steps would always pass an empty string.
                Owner.OnAdRefresh.onAdRefreshClick(Owner.ConditionText.getText().toString());
                Owner.ConditionText.setText("");
                Helper.hideKeyBoard(Owner.ConditionText);
            }
        }
    }

    /*************************************************************
     * The interface for callbacks when refresh is clicked
     *************************************************************/
    public interface AdRefreshClickListener {

        /*************************************************************
         * called when refresh (ad) button is clicked, so ad should reset.
         *************************************************************/
        public void onAdRefreshClick(String PrefixCondition);

        /*************************************************************
         * called to reset the ad.
         *************************************************************/
        public void resetAd();
    }

}
