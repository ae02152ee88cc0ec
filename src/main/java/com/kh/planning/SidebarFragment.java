/*
 * Builds a vertical sidebar of tool buttons plus a button that switches the handed setting.
 * Callers queue SidebarToolProperty entries through addView before the view exists. onCreateView
 * turns each entry, in list order, into a SidebarTool appended to the scroll container, hiding
 * entries that are not enabled. hideView, showView and setToolsEnable act on the view each
 * property returns and skip properties without one. The handed button shows one of two decoded
 * bitmaps according to PlanningConfig.isRightHanded, and clicking it flips the setting. onDestroy
 * recycles the bitmaps and tool views and empties the list.
 */
package com.kh.planning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import junit.framework.Assert;

public class SidebarFragment extends Fragment {
    private View WholeView;
    private EndPointersAdjustedScrollView ToolContainer;
    private ImageButton HandedBtn;
    private OnHandedButtonClickListener HandedListener;

    private Bitmap SidebarToRight;
    private Bitmap SidebarToLeft;

    /**
     * List order is display order; only onCreateView turns entries into views, so properties added
     * afterwards are not shown.
     */
    private ArrayList<SidebarToolProperty> SidebarTools = new ArrayList<SidebarToolProperty>();

    public void setHandedListener(OnHandedButtonClickListener listener) {
        HandedListener = listener;
    }

    public void addView(int BGId, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        SidebarTools.add(new SidebarToolProperty(BGId, listener, longClickListener));
    }

    public void addView(int BGId, int tipStrId, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        SidebarTools.add(new SidebarToolProperty(BGId, tipStrId, listener, longClickListener));
    }

    public void addView(int normalBGId, int tipStrId, SidebarTool.OnValueChangedListener valueChangedListener) {
        SidebarTools.add(new SidebarToolProperty(normalBGId, tipStrId, valueChangedListener));
    }

    /**
     * The assertion allows location == size, which appends. Insertion is skipped only when that
     * exact instance already sits at location: with [A, B], addView(B, 1) changes nothing, while
     * addView(B, 0) gives [B, A, B].
     */
    public void addView(SidebarToolProperty property, int location) {
        Assert.assertTrue(location <= SidebarTools.size());

        if (SidebarTools.isEmpty() || location == SidebarTools.size() || SidebarTools.get(location) != property) {
            SidebarTools.add(location, property);
        }
    }

    /**
     * GONE also frees the tool's space in the column; showView below has no range assertion, so a
     * bad index fails in ArrayList.get instead.
     */
    public void hideView(int location) {
        Assert.assertTrue(location < SidebarTools.size());

        View view = SidebarTools.get(location).getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void showView(int location) {
        View view = SidebarTools.get(location).getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        WholeView = layoutInflater.inflate(R.layout.sidebar, viewGroup, false);

        HandedBtn = (ImageButton) WholeView.findViewById(R.id.handed_button);
        initHandedButton();

        ToolContainer = (EndPointersAdjustedScrollView) WholeView.findViewById(R.id.sidebar_tool_container);
        // The dimension comes back as a float in pixels and is truncated to int.
        int toolHeight = (int) getResources().getDimension(R.dimen.sidebar_tool_height);

        // Window height minus two tool heights, the action bar and the status bar; for example
        // 1920 - 2 * 150 - 168 - 72 = 1380 pixels.
        int dividerHeight = Helper.getWindowHeight(getActivity()) - toolHeight * 2 -
                Helper.getActionBarHeight(getActivity()) - Helper.getStatusBarHeight(getActivity());
        ToolContainer.setDividerHeight(dividerHeight);

        // One LayoutParams instance is shared by every tool, giving each a 1-pixel top margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                               LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 1, 0, 0);

        SidebarTool tool;
        Context context = getActivity();
        for (SidebarToolProperty property : SidebarTools) {
            tool = new SidebarTool(context, property);
            // Disabled entries still get a view, hidden with GONE, so showView can reveal them
            // later.
            if (!property.isEnable()) {
                tool.setVisibility(View.GONE);
            }
            ToolContainer.appendView(tool, layoutParams);
        }

        return WholeView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fields are nulled after recycling so a repeated onDestroy does not recycle the same
        // bitmap twice.
        if (SidebarToRight != null) {
            SidebarToRight.recycle();
            SidebarToRight = null;
        }

        if (SidebarToLeft != null) {
            SidebarToLeft.recycle();
            SidebarToLeft = null;
        }

        // release memory
        for (SidebarToolProperty property : SidebarTools) {
            SidebarTool icon = property.getView();
            if (icon != null) {
                icon.recycle();
            }
        }
        SidebarTools.clear();
    }

    public void updateHandedButtonImage() {
        // Skipped while the fragment is not added, so calls from outside at that time change
        // nothing.
        if (isAdded()) {
            if (PlanningConfig.isRightHanded()) {
                HandedBtn.setImageBitmap(SidebarToRight);
            }
            else {
                HandedBtn.setImageBitmap(SidebarToLeft);
            }
        }
    }

    private void initHandedButton() {
        // Both images are decoded once up front, so later switches only swap which bitmap the
        // button shows.
        SidebarToRight = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_to_right);
        SidebarToLeft = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_to_left);

        updateHandedButtonImage();
        HandedBtn.setOnClickListener(new HandedButtonClickListener(this));
    }

    private static class HandedButtonClickListener implements View.OnClickListener {
        private WeakReference<SidebarFragment> OwnerRef;

        public HandedButtonClickListener(SidebarFragment Fragment) {
            OwnerRef = new WeakReference<SidebarFragment>(Fragment);
        }

        @Override
        public void onClick(View view) {
            SidebarFragment ownerFragment = OwnerRef.get();
            if (ownerFragment != null) {
                // Order matters: the stored setting is flipped first, then the activity rearranges
                // itself, then the listener is told the mode changed.
                PlanningConfig.exchangeHanded(ownerFragment.getActivity());
                ((BaseActivity) ownerFragment.getActivity()).exchangeHanded();

                if (ownerFragment.HandedListener != null) {
                    ownerFragment.HandedListener.onHandedButtonClick(true);
                }
            }
        }
    }

    public void disable() {
        setToolsEnable(false);
    }

    public void enable() {
        setToolsEnable(true);
    }

    private void setToolsEnable(boolean enable) {
        // Only whether they take touches is changed; the tools stay visible and keep their look.
        HandedBtn.setClickable(enable);
        // Properties that have no view yet are skipped, so calling this before onCreateView
        // affects only the handed button.
        for (SidebarToolProperty property : SidebarTools) {
            View tool = property.getView();
            if (tool != null) {
                tool.setEnabled(enable);
            }
        }
    }

    public interface OnHandedButtonClickListener {
        public void onHandedButtonClick(boolean HandedModeChanged);
    }
}
