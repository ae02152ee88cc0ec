/*
 * Main screen: it builds a sidebar with a filter selector and new-plan, statistics and settings
 * buttons, hosts the plan list fragment, and runs a banner ad along the bottom. onCreate asks the
 * service for a crash report check, starts the daemon, builds the content and watches the
 * statistics new-day URI so the list is filtered again when it changes. onResume refreshes or
 * re-lays out the list, registers its observer and schedules an ad refresh 3 seconds later;
 * onPause undoes both. The banner's visibility and the list's ad-playing state are switched
 * together by refreshAd, resetAd and the ad listener. The nested helpers hold the activity only
 * through WeakReference and do nothing once it is gone.
 */
package com.kh.planning;

import android.app.ActionBar;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapterExtras;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;

public class MainActivity
    extends BaseActivity
{
    /* Member variables */
    private PlanListFragment planList;
    /**
     * Handedness as it was last applied; onResume compares it with the current config to detect a
     * change made elsewhere.
     */
    private boolean RightHanded;
    private AdView Ad;
    /**
     * Posted with a delay in onResume and removed in onPause, so at most one pending refresh is
     * tied to each resume.
     */
    private AsyncRefreshAdTask InitOrAsyncRefreshAd;
    /**
     * One request reused for every load; only its keywords change between refreshes.
     */
    private AdRequest TheAdRequest;
    /**
     * Last filter picked in the sidebar; used as the selector's default when it is built and
     * reapplied when the observed data changes.
     */
    private int filterPosition = 0;
    private PageFillingView.AdRefreshClickListener PlayWithAdListener = new AdClickListener( this );
    private AdListener TheAdListener = new LocalAdListener( this );
    private Handler ActivityHandler = new Handler();
    /**
     * Its onChange callbacks are delivered through ActivityHandler.
     */
    private ContentObserver PlanListObserver = new PlanListDbObserver( this, ActivityHandler );

    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        checkCrashReport();
        Helper.startDaemon( this );
                
        // Cached so onResume can tell whether handedness changed while the screen was away.
        RightHanded = PlanningConfig.isRightHanded();
        
        setTitle( R.string.app_name );
        
        initContent();
        
        // notifyForDescendants is true, so changes to URIs below the new-day flag URI also trigger
        // the observer.
        getContentResolver().registerContentObserver( Uri.withAppendedPath( PlanningProvider.STATISTIC_URI,
                                                                            Integer.toString( Constants.StatisticNewDayFlag ) ),
                                                      true,
                                                      PlanListObserver );
    }
    
    
    private void checkCrashReport()
    {
        Intent callService = new Intent( this, PlanningService.class );
        // The extra tells PlanningService which action to perform.
        callService.putExtra( Constants.CallServiceIntentAction, Constants.CheckCrashReportAction );
        startService( callService );
    }
    
    
    private void initContent()
    {
        planList = new PlanListFragment();
        
        // The filter is inserted at index 0 so it comes first in the sidebar; its listener updates
        // the subtitle and the list filter.
        SidebarToolProperty filter = new SidebarToolProperty( R.drawable.sidebar_filter,
                                                              R.array.main_activity_navigator_list,
                                                              new NavigatorValueChangeListener( this ) );
        filter.setDefaultPosition( filterPosition );
        Sidebar.addView( filter, 0 );
        // A click opens a plain new plan; a long click opens NewPlanActivity with the idea flag
        // set.
        Sidebar.addView( R.drawable.sidebar_new, R.string.sidebar_new_plan_note, new NewPlanButtonClickListener( this ), new NewPlanButtonLongClickListener( this ) );
        Sidebar.addView( R.drawable.sidebar_statistics, R.string.sidebar_statistics_note,
                                                        new View.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick( View view )
                                                            {
                                                                Intent launcher = new Intent( view.getContext(), StatisticsActivity.class );
                                                                // REORDER_TO_FRONT brings an existing statistics
                                                                // screen forward instead of stacking a new one.
                                                                launcher.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                                                                startActivity( launcher );
                                                            }
                                                        },
                                                        null );
        Sidebar.addView( R.drawable.sidebar_preference, R.string.sidebar_preference_note,
                                                         new View.OnClickListener()
                                                         {
                                                             @Override
                                                             public void onClick( View view )
                                                             {
                                                                 Intent launcher = new Intent( view.getContext(), SettingActivity.class );
                                                                 launcher.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                                                                 startActivity( launcher );
                                                             }
                                                         },
                                                         null );
                
        // Sidebar and plan list are added in one transaction, into their own containers.
        FragmentTransaction f_trans = getSupportFragmentManager().beginTransaction();
        f_trans.add( R.id.sidebar, Sidebar );
        f_trans.add( R.id.container, planList );
        f_trans.commit();
        
        // The ad is set up last, after the list fragment exists, because the ad callbacks act on
        // planList.
        initAd();
    }
    
    
    private void initAd()
    {
        InitOrAsyncRefreshAd = new AsyncRefreshAdTask( this );
        
        TheAdRequest = new AdRequest();
        TheAdRequest.addTestDevice( AdRequest.TEST_EMULATOR );

        // The extra passes a background color value to the AdMob adapter.
        AdMobAdapterExtras extras = new AdMobAdapterExtras().addExtra( "color_bg", "b1d4e6" );
        TheAdRequest.setNetworkExtras( extras );

        // Hidden until an ad is received or refreshAd finds one already refreshing.
        Ad = new AdView( this, AdSize.BANNER, "YOUR_AD_UNIT_ID" );
        Ad.setVisibility( View.GONE );
        RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                RelativeLayout.LayoutParams.WRAP_CONTENT );
        adLayout.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
        // Full width, wrap-content height, pinned to the bottom of the root layout.
        Holder.All.addView( Ad, adLayout );
        
        Ad.setAdListener( TheAdListener );
    }
    
    
    /**
     * Picks one of three paths: no network hides the banner and the list's ad state; a banner
     * already refreshing is simply shown; otherwise a new load starts. The load uses the
     * space-separated words of the condition as keywords, so "tea shop" becomes {"tea", "shop"},
     * and a null or empty condition clears them.
     */
    private void refreshAd( String condition )
    {
        // Does nothing before the list fragment exists.
        if ( planList != null ) {
            if ( !Helper.isNetworkEnable( this ) ) {
                planList.hideAdPlaying();
                if ( Ad != null )
                    Ad.setVisibility( View.GONE );
            }
            else if ( Ad.isRefreshing() ) {
                planList.showAdPlaying( PlayWithAdListener );
                Ad.setVisibility( View.VISIBLE );
            }
            else {
                if ( ( condition != null ) && !condition.isEmpty() ) {
                    String keywords[] = condition.trim().split( " " );
                    TheAdRequest.setKeywords( new HashSet<String>( Arrays.asList( keywords ) ) );
                }
                else
                    TheAdRequest.setKeywords( null );
                
                // The outcome arrives later in LocalAdListener, which shows or hides the banner.
                Ad.loadAd( TheAdRequest );
            }
        }
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        if ( planList != null ) {
            // XOR is true only when the stored and current values differ: stored true with config
            // now false gives true, so the layout is rebuilt; otherwise the list is just
            // refreshed.
            if ( RightHanded ^ PlanningConfig.isRightHanded() ) {
                RightHanded = PlanningConfig.isRightHanded();
                initLayout();
                onHandedExchange();
            }
            else
                planList.refresh();
            
            // Registered on every resume to pair with the unregister in onPause.
            planList.registerPlanObserver();
            
            // 3 * 1000 ms = 3 seconds after resuming, the ad is refreshed with no keywords.
            ActivityHandler.postDelayed( InitOrAsyncRefreshAd, 3 * 1000 );
        }
    }
    
    
    @Override
    protected void onHandedExchange()
    {
        // Rereads the config so the cached value matches the current handedness, then redraws the
        // list for the new side.
        RightHanded = PlanningConfig.isRightHanded();
        planList.invalidateList();
    }
    
    
    @Override
    protected void onPause()
    {
        // Removing the pending task stops a refresh from running after the screen has been paused.
        ActivityHandler.removeCallbacks( InitOrAsyncRefreshAd );
        Ad.stopLoading();
        
        planList.unregisterPlanObserver();
        
        super.onPause();
    }
    
    
    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate.
        getContentResolver().unregisterContentObserver( PlanListObserver );
        
        super.onDestroy();
        
        // The banner is destroyed only after super.onDestroy has run.
        if ( Ad != null )
            Ad.destroy();
    }
    
    
    /**
     * Passed to planList.showAdPlaying: a refresh click forwards its condition to refreshAd, and
     * resetAd only matches visibility to the network state without loading a new ad.
     */
    private static class AdClickListener
        implements PageFillingView.AdRefreshClickListener
    {
        /* Member variables */
        private WeakReference<MainActivity> OwnerRef;

        
        /* Constructors */
        public AdClickListener( MainActivity owner )
        {
            OwnerRef = new WeakReference<MainActivity>( owner );
        }
        
        
        /* PageFillingView.AdRefreshClickListener's method override */
        @Override
        public void onAdRefreshClick( String condition )
        {
            // The activity may already have been collected; then the click is ignored.
            MainActivity ownerRef = OwnerRef.get();
            if ( ownerRef != null )
                ownerRef.refreshAd( condition );
        }
        
        
        @Override
        public void resetAd()
        {
            MainActivity ownerRef = OwnerRef.get();
            if ( ownerRef != null ) {
                if ( !Helper.isNetworkEnable( ownerRef ) ) {
                    ownerRef.planList.hideAdPlaying();
                    ownerRef.Ad.setVisibility( View.GONE );
                }
                else {
                    // Passes itself back so the list keeps this listener for later refresh clicks.
                    ownerRef.planList.showAdPlaying( this );
                    ownerRef.Ad.setVisibility( View.VISIBLE );
                }
            }
        }
    }
    
    
    /**
     * Run by ActivityHandler after the resume delay; it refreshes the ad with an empty condition,
     * which clears keywords.
     */
    private static class AsyncRefreshAdTask
        implements Runnable
    {
        /* Member variables */
        WeakReference<MainActivity> OwnerRef;
        
        
        /* Constructors */
        public AsyncRefreshAdTask( MainActivity ownerRef )
        {
            OwnerRef = new WeakReference<MainActivity>( ownerRef );
        }

        
        /* Runnable's method override */
        @Override
        public void run()
        {
            MainActivity master = OwnerRef.get();
            if ( master != null ) {
                // Empty condition: refreshAd sets no keywords for this load.
                master.refreshAd( "" );
            }
        }
    }
    
    
    /**
     * Shows the banner and the list's ad state when an ad arrives, and hides both when loading
     * fails.
     */
    private static class LocalAdListener
        implements AdListener
    {
        /* Member variables */
        private WeakReference<MainActivity> OwnerRef;
        
        
        /* Constructors */
        public LocalAdListener( MainActivity ownerRef )
        {
            OwnerRef = new WeakReference<MainActivity>( ownerRef );
        }

        
        /* AdListener's method override */
        @Override
        public void onReceiveAd( Ad ad )
        {
            MainActivity ownerRef = OwnerRef.get();
            if ( ownerRef != null ) {
                // The list gets the shared PlayWithAdListener, so its refresh control reaches
                // refreshAd.
                ownerRef.planList.showAdPlaying( ownerRef.PlayWithAdListener );
                ownerRef.Ad.setVisibility( View.VISIBLE );
            }
        }


        @Override
        public void onFailedToReceiveAd( Ad ad, AdRequest.ErrorCode error )
        {
            MainActivity ownerRef = OwnerRef.get();
            if ( ownerRef != null ) {
                ownerRef.planList.hideAdPlaying();
                ownerRef.Ad.setVisibility( View.GONE );
            }
        }


        @Override
        public void onDismissScreen( Ad ad )
        {
            // Nothing to do
        }


        @Override
        public void onLeaveApplication( Ad ad )
        {
            // Nothing to do
        }


        @Override
        public void onPresentScreen( Ad ad )
        {
            // Nothing to do
        }
    }
    
    
    /**
     * Handles a new filter choice: it sets the action bar subtitle to the chosen label, filters
     * the list, and remembers the position.
     */
    private static class NavigatorValueChangeListener
        implements SidebarTool.OnValueChangedListener
    {
        /* Member variables */
        private WeakReference<MainActivity> OwnerRef;
        
        
        /* Constructors */
        public NavigatorValueChangeListener( MainActivity ownerRef )
        {
            OwnerRef = new WeakReference<MainActivity>( ownerRef );
        }
        
        
        /* SidebarTool.OnValueChangedListener's method override */
        @Override
        public void onValueChanged( int pos,
                                    String value )
        {
            MainActivity ownerRef = OwnerRef.get();
            if ( ownerRef != null ) {
                ActionBar actionBar = ownerRef.getActionBar();
                actionBar.setSubtitle( value );
                
                ownerRef.planList.applyFilter( pos );
                // Stored so the content observer reapplies the same filter and the selector starts
                // there.
                ownerRef.filterPosition = pos;
            }
        }
    }
    
    
    /**
     * Scrolls the list to its head, then opens NewPlanActivity, bringing an existing one forward.
     */
    private static class NewPlanButtonClickListener
        implements View.OnClickListener
    {
        /* Member variables */
        private WeakReference<MainActivity> OwnerRef;
        
        
        /* Constructors */
        public NewPlanButtonClickListener( MainActivity ownerRef )
        {
            OwnerRef = new WeakReference<MainActivity>( ownerRef );
        }
        
        
        /* OnClickListener's method override */
        @Override
        public void onClick( View view )
        {
            MainActivity ownerRef = OwnerRef.get();
            if ( ownerRef != null ) {
                ownerRef.planList.scrollHead();
                Intent launcher = new Intent( view.getContext(), NewPlanActivity.class );
                launcher.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                ownerRef.startActivity( launcher );
            }
        }
    }
    
    
    private static class NewPlanButtonLongClickListener
        implements View.OnLongClickListener
    {
        /* Member variables */
        private WeakReference<MainActivity> OwnerRef;
        
        
        /* Constructors */
        public NewPlanButtonLongClickListener( MainActivity ownerRef )
        {
            OwnerRef = new WeakReference<MainActivity>( ownerRef );
        }
        
        
        /* OnLongClickListener's method override */
        @Override
        public boolean onLongClick( View view )
        {
            // Returns false only when the activity is gone, so the long press is then left
            // unconsumed.
            boolean result = true;
            
            MainActivity ownerRef = OwnerRef.get();
            if ( ownerRef == null )
                result = false;
            else {
                ownerRef.planList.scrollHead();
                Intent launcher = new Intent( view.getContext(), NewPlanActivity.class );
                // Marks the new plan as an idea; unlike a click, no reorder flag is set, so a new
                // activity instance is started.
                launcher.putExtra( "NewPlan.Idea", true );
                ownerRef.startActivity( launcher );
            }
            
            return result;
        }
    }
    
    
    /**
     * Reapplies the current filter whenever the watched URI reports a change.
     */
    private static class PlanListDbObserver
        extends ContentObserver
    {
        /* Member variables */
        private WeakReference<MainActivity> OwnerRef;
        
        
        /* Constructors */
        public PlanListDbObserver( MainActivity owner,
                                   Handler handler )
        {
            super( handler );
            OwnerRef = new WeakReference<MainActivity>( owner );
        }
        
        
        /* ContentObserver's method override */
        @Override
        public void onChange( boolean selfChange,
                              Uri uri )
        {
            MainActivity owner = OwnerRef.get();
            // Changes reported with selfChange set are ignored, as are changes that come before
            // the list exists.
            if ( ( owner != null ) && !selfChange ) {
                if ( owner.planList != null )
                    owner.planList.applyFilter( owner.filterPosition );
            }
        }
        
        
        @Override
        public void onChange( boolean selfChange )
        {
            // Routes the older single-argument callback to the two-argument one with no URI, so
            // both share the same handling.
            onChange( selfChange, null );
        }
    }

}
