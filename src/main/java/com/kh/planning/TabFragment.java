package com.kh.planning;

import android.support.v4.app.Fragment;

/**
 * A page of ScrollableTabActivity: its title is the pager's page title, and onSelected runs each
 * time its page is selected.
 */
public class TabFragment extends Fragment {
    private String Title;

    public void setTitle(String title) {
        Title = title;
    }

    public String getTitle() {
        return Title;
    }

    /**
     * Empty here; a page that must react to being selected overrides it.
     */
    public void onSelected() { }
}
