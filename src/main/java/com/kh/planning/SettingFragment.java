/*
 * Builds a settings screen in which each widget starts from a PlanningConfig value and saves any
 * user change straight back through a PlanningConfig setter. onCreateView inflates the scroll view
 * and sets up the checkboxes, the two clock pickers and the Google task sync controls. It then
 * enables the sync interval, account field and sync-planning checkbox only if the saved sync
 * switch is on. Turning the switch on repeats that enabling, starts PlanningService with a sync
 * request and registers an account observer that fills the account field; onDestroy unregisters
 * it. The static nested listeners reach the fragment or picker through weak references and do
 * nothing once it has been collected.
 */
package com.kh.planning;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

public class SettingFragment extends Fragment {

    /**
     * Root of the inflated layout, set in onCreateView; disableScrolling, enableScrolling and
     * scrollTo dereference it, so they must not be called before the view is created.
     */
    private LockableScrollView WholeView;
    private PlanStartClockPicker ScheduleBeginClock;
    private PlanStartClockPicker DailySummaryClock;
    /**
     * The account field, interval spinner and sync-planning checkbox are kept as fields because
     * SyncStateChangeListener toggles their enabled state and AccountObserver writes into the
     * account field.
     */
    private AdvancedEditText SyncAccount;
    private Spinner SyncInterval;
    private CheckBox JustSyncPlanning;

    public SettingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout attributes are not applied to a
        // container here; the result is returned as the fragment's view.
        WholeView = (LockableScrollView) inflater.inflate(R.layout.preference, null);

        // When the scroll view reports the keyboard hidden, the activity's mask is hidden too; the
        // cast requires the view's context to be a BaseActivity.
        WholeView.setOnHideKeyboardListener(new OnHideKeyboardListener() {
            @Override
            public void onHideKeyboard(LockableScrollView scrollView) {
                ((BaseActivity) scrollView.getContext()).hideMask(null);
            }
        });

        // 创建安排时需要设置闹钟选项
        CheckBox startAlert = (CheckBox) WholeView.findViewById(R.id.select_start_alert);
        // Each checkbox is set from the stored value before its listener is attached, so seeding
        // the initial state does not trigger a save of that same value.
        startAlert.setChecked(PlanningConfig.isSelectStartAlertAsDefault());
        startAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PlanningConfig.saveEditorStartAlertConfig(buttonView.getContext(), isChecked);
            }
        });

        // 创建安排时需要设置过期提醒选项
        CheckBox expireAlert = (CheckBox) WholeView.findViewById(R.id.select_expire_alert);
        expireAlert.setChecked(PlanningConfig.isSelectExpireAlertAsDefault());
        expireAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PlanningConfig.saveEditorExpireAlertConfig(buttonView.getContext(), isChecked);
            }
        });

        // 设置WIFI开启下才使用网络
        CheckBox networkWhenWifi = (CheckBox) WholeView.findViewById(R.id.network_when_wifi_active);
        networkWhenWifi.setChecked(PlanningConfig.getNetworkEnableOption());
        networkWhenWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PlanningConfig.saveNetworkEnableOption(buttonView.getContext(), isChecked);
            }
        });

        // 语音提示
        CheckBox voiceNotification = (CheckBox) WholeView.findViewById(R.id.voice_notification);
        voiceNotification.setChecked(PlanningConfig.needVoiceNotification());
        voiceNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PlanningConfig.saveVoiceNotification(buttonView.getContext(), isChecked);
            }
        });

        // 闪光灯提醒
        CheckBox flashNotification = (CheckBox) WholeView.findViewById(R.id.flash_notification);
        flashNotification.setChecked(PlanningConfig.needFlashNotification());
        flashNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PlanningConfig.saveFlashNotification(buttonView.getContext(), isChecked);
            }
        });

        // 振动提醒
        CheckBox vibrationNotification = (CheckBox) WholeView.findViewById(R.id.vibration_notification);
        vibrationNotification.setChecked(PlanningConfig.needVibrationNotification());
        vibrationNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PlanningConfig.saveVibrationNotification(buttonView.getContext(), isChecked);
            }
        });

        // 安排开始时间
        ScheduleBeginClock = (PlanStartClockPicker) WholeView.findViewById(R.id.schedule_begin_clock);
        // The picker gets the stored hour and minute before any listener is attached, so this
        // initial value is not saved back.
        ScheduleBeginClock.init(PlanningConfig.getScheduleBeginHour(), PlanningConfig.getScheduleBeginMinute());
        // One listener instance is shared by the hour, minute and AM/PM pickers; on any change it
        // ignores the changed value and saves the clock's current hour and minute together, so the
        // stored time always matches the whole clock.
        NumberPicker.OnValueChangeListener ScheduleListener = new ScheduleBeginTimeListener(ScheduleBeginClock);
        ScheduleBeginClock.setOnHourChangedListener(ScheduleListener);
        ScheduleBeginClock.setOnMinuteChangedListener(ScheduleListener);
        ScheduleBeginClock.setOnAmPmChangedListener(ScheduleListener);

        // 每日摘要时间
        DailySummaryClock = (PlanStartClockPicker) WholeView.findViewById(R.id.daily_summary_clock);
        // Only an hour is persisted for the daily summary, so init gets 0 as the minute and the
        // listener saves just the hour.
        DailySummaryClock.setSingleMinuteValue();
        DailySummaryClock.init(PlanningConfig.getDailySummaryClock(), 0);
        NumberPicker.OnValueChangeListener summaryListener = new DailySummaryClockListener(DailySummaryClock);
        DailySummaryClock.setOnHourChangedListener(summaryListener);
        DailySummaryClock.setOnMinuteChangedListener(summaryListener);
        DailySummaryClock.setOnAmPmChangedListener(summaryListener);

        // 同步 Google 任务
        ToggleButton syncTask = (ToggleButton) WholeView.findViewById(R.id.sync_switch);
        syncTask.setChecked(PlanningConfig.isSyncWithGoogleTask());
        // The listener keeps the fragment only weakly, so a pending switch callback does not hold
        // the fragment in memory.
        syncTask.setOnCheckedChangeListener(new SyncStateChangeListener(this));

        SyncInterval = (Spinner) WholeView.findViewById(R.id.sync_interval);
        SyncAccount = (AdvancedEditText) WholeView.findViewById(R.id.sync_account);
        // The account field's offset to its container is taken as its top edge within its parent
        // view.
        SyncAccount.init((BaseActivity) getActivity(), new AdvancedEditText.OffsetInterface() {
            @Override
            public int getVerticalOffsetToContainer(AdvancedEditText editText) {
                return editText.getTop();
            }
        });
        JustSyncPlanning = (CheckBox) WholeView.findViewById(R.id.just_sync_plannning);
        JustSyncPlanning.setChecked(PlanningConfig.isJustSyncPlanning());
        JustSyncPlanning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PlanningConfig.saveJustSyncPlanning(buttonView.getContext(), isChecked);
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.task_sync_interval_candidate,
                                                                             android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SyncInterval.setAdapter(adapter);
        // Position maps to interval as (position + 1) * 30, so position 0 saves 30 and position 3
        // saves 120.
        SyncInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 每一项代表 30 分钟间隔
                PlanningConfig.saveTaskSyncInterval(parent.getContext(), (position + 1) * 30);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Inverse of the save in the spinner listener: interval minutes / 30 - 1 gives the
        // position, so 90 minutes selects position 2. Intervals that are not positive
        // multiples of 30 land on the wrong item or a negative index. The stored interval is
        // selected before the spinner reports its first selection, so that report saves it again.
        SyncInterval.setSelection(PlanningConfig.getTaskSyncInterval() / 30 - 1);

        // With sync off, the three sync controls start disabled. With sync on, the account field
        // is enabled and filled only if an account name is stored; otherwise it keeps the enabled
        // state from the layout. The observer is registered here only when sync is already on, and
        // otherwise only when the switch is later turned on.
        if (!PlanningConfig.isSyncWithGoogleTask()) {
            SyncInterval.setEnabled(false);
            SyncAccount.setEnabled(false);
            JustSyncPlanning.setEnabled(false);
        }
        else {
            JustSyncPlanning.setEnabled(true);
            SyncInterval.setEnabled(true);
            if (PlanningConfig.getAccountName() != null) {
                SyncAccount.setEnabled(true);
                SyncAccount.setText(PlanningConfig.getAccountName());
            }
            // After this, any account change that PlanningConfig reports replaces the text in the
            // account field.
            registerAccountObserver();
        }

        return WholeView;
    }

    /**
     * Persists the account field's text only when it is non-empty, so clearing the field leaves
     * the stored account unchanged; it needs onCreateView to have set the account field first.
     */
    public void saveAccount() {
        String account = SyncAccount.getText().toString();
        if (!account.isEmpty()) {
            PlanningConfig.saveAccountName(getActivity(), account);
        }
    }

    /**
     * Saves the daily summary hour whenever any part of the clock changes; once the picker has
     * been collected, changes are ignored.
     */
    private static class DailySummaryClockListener implements NumberPicker.OnValueChangeListener {
        private WeakReference<PlanStartClockPicker> ViewRef;

        public DailySummaryClockListener(PlanStartClockPicker view) {
            ViewRef = new WeakReference<PlanStartClockPicker>(view);
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            PlanStartClockPicker clock = ViewRef.get();
            if (clock != null) {
                PlanningConfig.saveDailySummaryTime(picker.getContext(), clock.getHourOfDay());
            }
        }
    }

    /**
     * Saves the schedule start hour and minute read from the whole clock on every change; does
     * nothing once the picker has been collected.
     */
    private static class ScheduleBeginTimeListener implements NumberPicker.OnValueChangeListener {
        private WeakReference<PlanStartClockPicker> ViewRef;

        public ScheduleBeginTimeListener(PlanStartClockPicker view) {
            ViewRef = new WeakReference<PlanStartClockPicker>(view);
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            PlanStartClockPicker clock = ViewRef.get();
            if (clock != null) {
                PlanningConfig.saveScheduleBeginTime(picker.getContext(), clock.getHourOfDay(), clock.getMinuteOfHour());
            }
        }
    }

    /**
     * Saves the switch state first, then updates the UI. Switching on enables the three sync
     * controls, asks PlanningService to sync, shows the activity's sync tool and registers an
     * account observer. Switching off hides the sync tool and disables the controls; the account
     * observer is left to onDestroy to unregister.
     */
    private static class SyncStateChangeListener implements CompoundButton.OnCheckedChangeListener {
        private WeakReference<SettingFragment> OwnerRef;

        public SyncStateChangeListener(SettingFragment fragment) {
            OwnerRef = new WeakReference<SettingFragment>(fragment);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SettingFragment fragment = OwnerRef.get();
            if (fragment != null) {
                PlanningConfig.saveSyncWithGoogleTask(buttonView.getContext(), isChecked);
                if (isChecked) {
                    fragment.SyncInterval.setEnabled(true);
                    fragment.SyncAccount.setEnabled(true);
                    fragment.JustSyncPlanning.setEnabled(true);

                    // The sync request travels as an extra under Constants.CallServiceIntentAction
                    // rather than as the intent's action.
                    Intent callService = new Intent(buttonView.getContext(), PlanningService.class);
                    callService.putExtra(Constants.CallServiceIntentAction, Constants.SyncGoogleTaskAction);
                    buttonView.getContext().startService(callService);
                    ((BaseActivity) fragment.getActivity()).showSyncTool();

                    fragment.registerAccountObserver();
                }
                else {
                    ((BaseActivity) fragment.getActivity()).hideSyncTool();
                    fragment.SyncInterval.setEnabled(false);
                    fragment.SyncAccount.setEnabled(false);
                    fragment.JustSyncPlanning.setEnabled(false);
                }
            }
        }
    }

    /**
     * The observer holds this fragment weakly, so the registration does not keep a destroyed
     * fragment alive.
     */
    private void registerAccountObserver() {
        PlanningConfig.registerAccountChangedObserver(new AccountObserver(this));
    }

    /**
     * Copies each new account name into the account field while the fragment is still reachable.
     */
    private static class AccountObserver implements PlanningConfig.AccountChangedObserver {
        private WeakReference<SettingFragment> OwnerRef;

        public AccountObserver(SettingFragment fragment) {
            OwnerRef = new WeakReference<SettingFragment>(fragment);
        }

        @Override
        public void OnAccountChange(String newAccount) {
            SettingFragment fragment = OwnerRef.get();
            if (fragment != null) {
                fragment.SyncAccount.setText(newAccount);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Called without an argument and whether or not an observer was ever registered, before
        // the fragment's own teardown.
        PlanningConfig.unregisterAccountChangedObserver();

        super.onDestroy();
    }

    public void disableScrolling() {
        WholeView.disableScrolling();
    }

    public void enableScrolling() {
        WholeView.enableScrolling();
    }

    /**
     * Animates a vertical scroll to y, keeping the horizontal position at 0.
     */
    public void scrollTo(int y) {
        WholeView.smoothScrollTo(0, y);
    }
}
