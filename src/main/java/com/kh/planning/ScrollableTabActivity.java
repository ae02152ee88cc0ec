/*
 * Base for activities whose content is a swipeable pager of TabFragment pages, inflated into the
 * container and sidebar slots that BaseActivity lays out. onCreate builds the pager and its
 * adapter, lets a subclass add sidebar tools, and commits the sidebar fragment. It then calls
 * initFragments only on a fresh start. Selecting a page calls that page's onSelected and then the
 * pageSelected hook.
 */
package com.kh.planning;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import junit.framework.Assert;

public abstract class ScrollableTabActivity extends BaseActivity {
	/**
	 * Serves pages from an in-memory list, returning the stored instances; each change notifies
	 * the pager so it queries count and items again.
	 */
	public static class ScrollableTabAdapter extends FragmentStatePagerAdapter {
		private ArrayList<TabFragment> Fragments;
		
	    public ScrollableTabAdapter(FragmentManager fm) {
	        super(fm);
	        Fragments = new ArrayList<TabFragment>();
	    }

	    @Override
	    public Fragment getItem(int i) {
	    	Helper.assertTrue(i < getCount());
	        return Fragments.get(i);
	    }

	    @Override
	    public int getCount() {
	        return Fragments.size();
	    }
	   
	    @Override
	    public CharSequence getPageTitle(int position) {
	    	Assert.assertTrue(position < getCount());
	    	
	    	return Fragments.get(position).getTitle();
	    }
	    
	    public void addFragment(TabFragment fragment) {
	    	Fragments.add(fragment);
	    	notifyDataSetChanged();
	    }
	    
	    /**
	     * The index must already exist, since ArrayList.set throws for one past the end; use
	     * addFragment to append.
	     */
	    public void replaceFragment(int index, TabFragment fragment) {
	    	Fragments.set(index, fragment);
	    	notifyDataSetChanged();
	    }
	}
	
	/**
	 * Holds the activity weakly so the pager's reference to this listener does not keep a finished
	 * activity alive.
	 */
	private static class PageChangeListener implements ViewPager.OnPageChangeListener {
		private WeakReference<ScrollableTabActivity> OwnerRef;
		
		public PageChangeListener(ScrollableTabActivity owner) {
			OwnerRef = new WeakReference<ScrollableTabActivity>(owner);
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			ScrollableTabActivity ownerRef = OwnerRef.get();
			
			if (ownerRef != null) {
				// getItem returns the stored instance, so onSelected reaches the fragment actually
				// listed at that position.
				TabFragment currentFragment = (TabFragment) ownerRef.PagerAdapter.getItem(position);
				currentFragment.onSelected();
				
				ownerRef.pageSelected(position);
			}
		}	
	}

	protected ScrollableTabAdapter PagerAdapter;
    protected ViewPager Pager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Taken before onStart, which starts only a loader manager the activity already holds; one
    	// kept over a configuration change would otherwise never deliver again.
    	getSupportLoaderManager();
    	
    	View container = LayoutInflater.from(this).
    			inflate(R.layout.scrollable_tab_activity, null);
    	// The container comes from the layout set in super.onCreate, so this must follow that
    	// call.
    	FrameLayout containerLayout = (FrameLayout) findViewById(R.id.container);
    	containerLayout.addView(container);
    	
    	PagerAdapter = new ScrollableTabAdapter(getSupportFragmentManager());
    	
    	Pager = (ViewPager) container.findViewById(R.id.pager);
    	Pager.setAdapter(PagerAdapter);
    	Pager.setOnPageChangeListener(new PageChangeListener(this));
    	    	
    	initSideBar();
    	
    	// Only on a fresh start; when restored from saved state, initFragments is not called here.
    	if (savedInstanceState == null) {
    		initFragments();
    	}
    }

    protected void pageSelected(int position) {}
    
    private void initSideBar() {
    	// Runs before the sidebar fragment is added, so subclass tools are in place by then.
    	addSideBarTool();
    	
    	FragmentTransaction f_trans = getSupportFragmentManager().beginTransaction();
    	f_trans.add(R.id.sidebar, Sidebar);
        f_trans.commit();
    }
    
    protected void addSideBarTool() {}
    
    protected void initFragments() {
    }
    
    protected void addFragment(TabFragment fragment) {
    	PagerAdapter.addFragment(fragment);
    	PagerAdapter.notifyDataSetChanged();
    }
    
    @Override
    public int getTitleBarHeight() {
    	// The measured height is 0 until the strip has gone through a measure pass.
    	PagerTitleStrip title = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
    	
    	return title.getMeasuredHeight();
    }
}
