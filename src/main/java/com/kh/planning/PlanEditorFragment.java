/*
 * Edits one plan's description, schedule and delay reason, or builds a new plan when no id was
 * set. The plan and the view can arrive in either order: initLayout stores the first plan it gets
 * and fills the view if it exists, otherwise onCreateView fills it. hasModified compares the
 * widgets against PlanRef, and save writes through Helper.savePlan, updating the app's
 * PeriodScheduler and recording delays when the schedule moves. While the fragment is started, a
 * local broadcast receiver takes the stored plan's id from the save feedback and clears the change
 * flags, so hasModified turns false again.
 */
package com.kh.planning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class PlanEditorFragment extends TabFragment implements AdvancedEditText.EditableFragmentInterface, PlanDetailsActivity.PlanInitialInterface {
    private Plan PlanRef;
    private int PlanId = 0;

    private AdvancedEditText DescEdit;
    private PlanDateView DateView;
    private PlanReasonView ReasonView;
    private ShapeView StateSignal;
    private View WholeView;
    private LockableScrollView PlanContainer;
    private SavePlanResponseReceiver Receiver;
    private IntentFilter SavePlanResponseFilter;

    /**
     * Stores only the id; the Plan object itself arrives later through initLayout.
     */
    public void setPlan(int id) {
        PlanId = id;
    }

    /**
     * An id of 0, the field's default, marks a plan that is still being created.
     */
    private boolean hasPlan() {
        return PlanId > 0;
    }

    public void scrollTo(int position) {
        PlanContainer.smoothScrollTo(0, position);
    }

    public void disableScrolling() {
        PlanContainer.disableScrolling();
    }

    public void enableScrolling() {
        PlanContainer.enableScrolling();
    }

    /**
     * The untrimmed text is compared, so a trailing space counts as a change even though save
     * trims it away.
     */
    private boolean isDescriptionModified() {
        boolean modified = false;
        if (!hasPlan()) {
            modified = !DescEdit.getText().toString().isEmpty();
        } else {
            modified = !PlanRef.getDescription().equals(DescEdit.getText().toString());
        }
        return modified;
    }

    /**
     * After a save this rewrites the field with the stored text, for example "Buy milk " becomes
     * "Buy milk", so isDescriptionModified turns false; for a new plan the field is cleared
     * instead.
     */
    private void resetDescription() {
        if (hasPlan()) {
            DescEdit.setText(PlanRef.getDescription());
        } else {
            DescEdit.setText("");
        }
    }

    public boolean hasModified() {
        boolean modified = false;
        // ReasonView is only set up by loadLayout, so for a new plan it is null and must not be
        // checked.
        if (!hasPlan()) {
            modified = DateView.isChanged() || isDescriptionModified();
        } else {
            modified = DateView.isChanged() || ReasonView.isChanged() || isDescriptionModified();
        }
        return modified;
    }

    /**
     * Later loads only recolour the state signal and keep the first PlanRef, so a reload never
     * overwrites edits in progress.
     */
    public void initLayout(final Plan ref) {
        if (PlanRef != null) {
            StateSignal.setShapeColor(ref.getStateColor(getResources()));
            StateSignal.invalidate();
        } else {
            PlanRef = ref;
            if (WholeView != null) {
                loadLayout(PlanRef);
            }
        }
    }

    private void initDate(final Plan ref) {
        DateView = (PlanDateView)WholeView.findViewById(R.id.plan_datetime_view);
        DateView.initView(ref);
    }

    private void initReason(final Plan ref) {
        ReasonView = (PlanReasonView)WholeView.findViewById(R.id.detailed_plan_reason);
        ReasonView.initView(ref);
    }

    /**
     * Needs WholeView and DescEdit, so it only runs once onCreateView has inflated the layout.
     */
    private void loadLayout(final Plan ref) {
        StateSignal = (ShapeView)WholeView.findViewById(R.id.plan_state_signal);
        StateSignal.setShapeColor(ref.getStateColor(getResources()));
        StateSignal.setVisibility(View.VISIBLE);

        DescEdit.setText(ref.getDescription());
        initDate(ref);
        initReason(ref);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WholeView = inflater.inflate(R.layout.plan_editor_fragment, null);

        DescEdit = (AdvancedEditText)WholeView.findViewById(R.id.plan_desc_edittext);
        DescEdit.init((BaseActivity)getActivity(), new AdvancedEditText.OffsetInterface() {
            public int getVerticalOffsetToContainer(final AdvancedEditText editText) {
                // The edit text's top within its parent is used as its offset in the scroll
                // container.
                return editText.getTop();
            }
        });

        PlanContainer = (LockableScrollView)WholeView.findViewById(R.id.plan_content_container);
        PlanContainer.setOnHideKeyboardListener(new OnHideKeyboardListener() {
            @Override
            public void onHideKeyboard(LockableScrollView view) {
                ((BaseActivity)view.getContext()).hideMask(null);
            }
        });

        // If the plan loaded first, the view is filled now; otherwise only the date view is set up
        // with null and initLayout fills the rest later.
        if (PlanRef != null) {
            loadLayout(PlanRef);
        } else {
            initDate(null);
        }
        return WholeView;
    }

    /**
     * Returns false when nothing changed or the trimmed description is empty. Otherwise it creates
     * a new plan or updates the existing one. For an existing plan, one of four schedule branches
     * runs, chosen by the old and new daily type and the date view's changed flag, before the
     * shared fields are written.
     */
    @Override
    public boolean save() {
        boolean saved = false;
        if (!hasModified()) {
            saved = false;
        } else {
            final String desc = DescEdit.getText().toString().trim();
            if (desc.isEmpty()) {
                saved = false;
            } else if (!hasPlan()) {
                saveNewPlan(desc);
                saved = true;
            } else {
                PlanRef.setDescription(desc);

                final long date = DateView.getStartDate();
                final int type = DateView.getDateType();
                final long now = Helper.getCurrentMs();
                int add_times = 0;
                int reason_index = 0;
                final int reason_ref = ReasonView.getSelectedReason();
                final String reason = ReasonView.getNewReason();
                // Leaving the daily type: the old daily period is removed (as the tomorrow type
                // when the plan is completed) and the new one added, without recording a delay.
                if (PlanRef.isDaily() && type != PeriodScheduler.DateTypeDaily) {
                    final PeriodScheduler scheduler = ((PlanningApp)getActivity().getApplication()).getPlanScheduler();
                    if (PlanRef.isCompleted()) {
                        scheduler.removePeriod(PeriodScheduler.DateTypeTomorrow, PlanRef.getStartDate(), PlanRef.getPredictedDuration());
                    } else {
                        scheduler.removePeriod(PeriodScheduler.DateTypeDaily, PlanRef.getStartDate(), PlanRef.getPredictedDuration());
                    }
                    PlanRef.setStartDate(DateView.getStartDate());
                    PlanRef.setPredictedDuration(DateView.getDuration());
                    scheduler.addPeriod(type, PlanRef.getStartDate(), PlanRef.getPredictedDuration());
                } else if (!PlanRef.isDaily() && type == PeriodScheduler.DateTypeDaily) {
                    final PeriodScheduler scheduler = ((PlanningApp)getActivity().getApplication()).getPlanScheduler();
                    if (!PlanRef.isCompleted()) {
                        scheduler.removePeriod(PlanRef.getDateType(), PlanRef.getStartDate(), PlanRef.getPredictedDuration());
                    }
                    PlanRef.setStartDate(DateView.getStartDate());
                    PlanRef.setPredictedDuration(DateView.getDuration());
                    scheduler.addPeriod(type, PlanRef.getStartDate(), PlanRef.getPredictedDuration());
                } else if (DateView.isChanged()) {
                    final PeriodScheduler scheduler = ((PlanningApp)getActivity().getApplication()).getPlanScheduler();
                    if (!PlanRef.isCompleted()) {
                        scheduler.removePeriod(PlanRef.getDateType(), PlanRef.getStartDate(), PlanRef.getPredictedDuration());
                    }

                    final PlanDelay startDelayRef = PlanRef.updateStartDate(date);
                    if (startDelayRef != null) {
                        if (!reason.isEmpty()) {
                            startDelayRef.setReason(reason);
                        } else if (reason_ref > -1) {
                            startDelayRef.setReasonRef(reason_ref);
                        }

                        startDelayRef.setCreationTime(now);
                        Helper.saveDelay(getActivity(), startDelayRef, PlanRef);
                        PlanRef.increasePostponeTimes();
                        ++add_times;
                    }

                    final PlanDelay durationDelayRef = PlanRef.updatePredictedDuration(DateView.getDuration());
                    if (durationDelayRef != null) {
                        if (!reason.isEmpty()) {
                            durationDelayRef.setReason(reason);
                        } else if (reason_ref > -1) {
                            durationDelayRef.setReasonRef(reason_ref);
                        }

                        durationDelayRef.setCreationTime(now);
                        Helper.saveDelay(getActivity(), durationDelayRef, PlanRef);
                        PlanRef.increasePostponeTimes();
                        ++add_times;
                    }

                    scheduler.addPeriod(type, PlanRef.getStartDate(), PlanRef.getPredictedDuration());
                } else if (PlanRef.isDelayed() && reason_index == 0 && add_times == 0) {
                    // Dates unchanged but the plan is delayed: record the given reason as its own delay entry
                    if (reason_ref > -1) {
                        // Here the selected reason is checked before the typed one, the reverse of
                        // the date-change branch, and the delay runs from the predicted expiration
                        // time to now.
                        PlanDelay delayRef = new PlanDelay();
                        delayRef.setType(PlanDelay.TypePlanExpiration);
                        delayRef.setValueBefore(PlanRef.getPredictedExpirationTime());
                        delayRef.setValueAfter(now);
                        delayRef.setPlanRef(PlanRef.getId());
                        delayRef.setReasonRef(reason_ref);
                        delayRef.setCreationTime(now);
                        Helper.saveDelay(getActivity(), delayRef, PlanRef);
                        PlanRef.increasePostponeTimes();
                    } else if (reason != null && !reason.isEmpty()) {
                        PlanDelay delayRef = new PlanDelay();
                        delayRef.setType(PlanDelay.TypePlanExpiration);
                        delayRef.setValueBefore(PlanRef.getPredictedExpirationTime());
                        delayRef.setValueAfter(now);
                        delayRef.setPlanRef(PlanRef.getId());
                        delayRef.setReason(reason);
                        delayRef.setCreationTime(now);
                        Helper.saveDelay(getActivity(), delayRef, PlanRef);
                        PlanRef.increasePostponeTimes();
                    }
                }

                // Every existing-plan path ends here; the state is recalculated from the date
                // view's values against the same now used for any delay records.
                PlanRef.setStartDateTypeWithPeriodSchedulerType(type);
                PlanRef.setAlertOnStart(DateView.isAlertOnStart());
                PlanRef.setAlertOnExpiring(DateView.isAlertOnExpire());
                PlanRef.setState(Helper.calculatePlanState(DateView.getDateType(), DateView.getStartDate(), DateView.getDuration(), now));
                PlanRef.setUpdatedTime(now);

                // Recoloured at once so the signal matches the new state before the provider
                // reloads.
                StateSignal.setShapeColor(PlanRef.getStateColor(getResources()));
                StateSignal.invalidate();

                // The plan is written without waiting; its id comes back later through
                // SavePlanResponseReceiver.
                Helper.savePlan(getActivity(), PlanRef);
                saved = true;
            }
        }
        return saved;
    }

    /**
     * PlanId stays 0 after this, so the editor still counts as new and resetDescription later
     * clears the field.
     */
    private void saveNewPlan(final String description) {
        final long now = Helper.getCurrentMs();
        PlanRef = new Plan();
        PlanRef.setCreationTime(now);
        PlanRef.setStartDate(DateView.getStartDate());
        PlanRef.setStartDateTypeWithPeriodSchedulerType(DateView.getDateType());
        PlanRef.setDescription(description);
        PlanRef.setPredictedDuration(DateView.getDuration());
        PlanRef.setAlertOnStart(DateView.isAlertOnStart());
        PlanRef.setAlertOnExpiring(DateView.isAlertOnExpire());
        PlanRef.setState(Helper.calculatePlanState(DateView.getDateType(), DateView.getStartDate(), DateView.getDuration(), now));
        PlanRef.setUpdatedTime(now);
        Helper.savePlan(getActivity(), PlanRef);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so save feedback arriving while stopped
        // never reaches this fragment.
        Receiver = new SavePlanResponseReceiver(this);
        SavePlanResponseFilter = new IntentFilter(Constants.SavePlanFeedback);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(Receiver, SavePlanResponseFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(Receiver);
    }

    private static class SavePlanResponseReceiver extends BroadcastReceiver {
        private WeakReference<PlanEditorFragment> OwnerRef;

        public SavePlanResponseReceiver(final PlanEditorFragment OwnerRef) {
            this.OwnerRef = new WeakReference<PlanEditorFragment>(OwnerRef);
        }

        public void onReceive(Context context, Intent intent) {
            if (Constants.SavePlanFeedback.equals(intent.getAction())) {
                final PlanEditorFragment owner = OwnerRef.get();
                // An editor with no plan yet, such as the plan page beside the idea page, did not
                // send this save.
                if (owner != null && owner.PlanRef != null) {
                    // The id extra defaults to 0 when absent; the assertion requires a real id.
                    final int id = intent.getIntExtra(PlanningProvider.ID, 0);
                    Helper.assertMoreThan(id, 0);
                    owner.PlanRef.setId(id);
                    owner.DateView.clearChangedFlag();
                    owner.resetDescription();
                    // ReasonView exists only for plans that already had an id.
                    if (owner.hasPlan()) {
                        owner.ReasonView.clearChangedFlag();
                    }
                }
            }
        }
    }

    public void scrollToBottom() {
        // Scrolls by the view's height minus the window height, for example 2400 - 1920 = 480
        // pixels.
        scrollTo((getView().getMeasuredHeight() - Helper.getWindowHeight(getActivity())));
    }
}
