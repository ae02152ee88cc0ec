/*
 * Shows a SettingFragment beside the sidebar, whose return button finishes with RESULT_CANCELED.
 * Scrolling is off while the mask is shown; when it hides, the account is saved, scrolling is
 * restored and the view scrolls to the bottom.
 */
package com.kh.planning;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

public class SettingActivity extends BaseActivity {
	private SettingFragment Settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Sidebar.addView(R.drawable.sidebar_return, R.string.sidebar_return_note,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BaseActivity activity = ((BaseActivity) view.getContext());
						
						activity.setResult(RESULT_CANCELED);
						activity.finish();
					}
				}, null);

		Settings = new SettingFragment();
		
    	FragmentTransaction f_trans = getSupportFragmentManager().beginTransaction();
    	f_trans.add(R.id.sidebar, Sidebar);
    	f_trans.add(R.id.container, Settings);
        f_trans.commit();
	}

	@Override
	public void onMaskShow() {
    	Settings.disableScrolling();
	}

	@Override
	public void onMaskHide() {
    	Settings.saveAccount();
    	Settings.enableScrolling();
    	// Content height minus window height is the bottom scroll position; for example, 2000 px
    	// of settings in a 1200 px window scrolls to 800.
    	scrollTo(Settings.getView().getMeasuredHeight() - Helper.getWindowHeight(this));
	}

	@Override
	public void scrollTo(int y) {
		Settings.scrollTo(y);
	}
}
