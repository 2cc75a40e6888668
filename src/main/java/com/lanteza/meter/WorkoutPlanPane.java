/*
 * Displays one workout as a tappable card: a faint check-mark watermark behind a centered column
 * holding a week heading, a totals line, the activity name, a workout block of up to four summary
 * lines and a notes block. bind fills each label from an activity and hides any label, block or
 * watermark whose content is empty or does not apply. Taps, long presses and the first layout pass
 * go to an optional listener, whose onLaidOut fires at most once per pane.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class WorkoutPlanPane extends SafeFrameLayout {

    /**
     * Large faint check drawn behind the content; shown only for a finished plan activity.
     */
    private StyledTextView2 checkMark;
    /**
     * Holds the week heading or a run label.
     */
    private StyledTextView2 titleLabel;
    /**
     * Holds the activity totals text.
     */
    private StyledTextView2 subtitleLabel;
    /**
     * Holds the activity name, only for plan activities.
     */
    private StyledTextView2 valueLabel;
    /**
     * Groups the workout heading and four summary lines; hidden as a whole when all four summaries
     * are empty.
     */
    private LinearLayout workoutLayout;
    private StyledTextView2 workoutTitle;
    private StyledTextView2 workoutLine1;
    private StyledTextView2 workoutLine2;
    private StyledTextView2 workoutLine3;
    private StyledTextView2 workoutLine4;
    /**
     * Groups the notes heading and text; hidden when the notes are empty.
     */
    private LinearLayout notesLayout;
    private StyledTextView2 notesTitle;
    private StyledTextView2 notesText;

    /**
     * Set on the first layout pass so onLaidOut fires only once per pane.
     */
    private boolean laidOut;
    private PlanPaneListener listener;

    /**
     * Only onSelected must be implemented; the layout and long-press hooks do nothing by default.
     */
    static abstract class PlanPaneListener {

        void onLaidOut(WorkoutPlanPane view) {}

        abstract void onSelected(WorkoutPlanPane view);

        void onLongSelected(WorkoutPlanPane view) {}

    }

    WorkoutPlanPane(Context context) {
        super(context);

        buildLayout(context);
    }

    private void buildLayout(Context context) {

        // Both 10 dp values set the side and top margins of the workout and notes blocks.
        final int sidePadding = AppUtils.dpToPx(10);
        final int boldPadding = AppUtils.dpToPx(10);

        // Colors are chosen only here, when the pane is built, so bind never recolors it after a
        // change of the background setting.
        boolean isBlack = StopwatchSettings.isBlackBackground();
        setBackgroundColor(isBlack ? Colors.blackOpaque : Colors.whiteOpaque2);

        TextStyler fontWeek = AppUtils.textStyle(22, true);
        int colorWeek = isBlack ? Colors.appBlueOnBlack : Colors.appBlueOnWhite;

        TextStyler fontActivity = AppUtils.textStyle(20, true);
        int colorActivity = isBlack ? Colors.appYellowOnBlack : Colors.appYellowOnWhite;

        TextStyler fontSubhead = AppUtils.textStyle(12, true);
        int colorSubhead = isBlack ? Colors.systemGray3 : Colors.systemGray4;

        TextStyler fontHighlight = AppUtils.textStyle(14, true);
        int colorHighlight = isBlack ? Colors.whiteAlt : Colors.gray10b;

        // A bold glyph at size 285 filling the pane; its color is white on a black background or
        // black on a white one, each at 0.1 alpha, so it reads as a watermark.
        TextStyler fontCheck = AppUtils.textStyle(285, true);
        int colorCheck = Colors.rgba(
                isBlack ? 1.0 : 0.0,
                isBlack ? 1.0 : 0.0,
                isBlack ? 1.0 : 0.0,
                0.1);

        // ✓ background watermark

        checkMark = new StyledTextView2(context);
        checkMark.setStyle(fontCheck);
        checkMark.setText("\u2713");
        checkMark.setTextColor(colorCheck);
        checkMark.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams lpCheckMark1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added first, so later children of this frame draw over it.
        addView(checkMark, lpCheckMark1);

        LinearLayout rootView1 = new LinearLayout(context);
        rootView1.setOrientation(LinearLayout.VERTICAL);

        titleLabel = new StyledTextView2(context);
        titleLabel.setStyle(fontSubhead);
        titleLabel.setTextColor(colorSubhead);

        LinearLayout.LayoutParams lpTitleLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTitleLabel.gravity = Gravity.CENTER_HORIZONTAL;
        rootView1.addView(titleLabel, lpTitleLabel);

        subtitleLabel = new StyledTextView2(context);
        subtitleLabel.setStyle(fontWeek);
        subtitleLabel.setTextColor(colorWeek);

        LinearLayout.LayoutParams lpWeekTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpWeekTitle.gravity = Gravity.CENTER_HORIZONTAL;
        rootView1.addView(subtitleLabel, lpWeekTitle);

        valueLabel = new StyledTextView2(context);
        valueLabel.setStyle(fontActivity);
        valueLabel.setTextColor(colorActivity);

        LinearLayout.LayoutParams lpActivityTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpActivityTitle.gravity = Gravity.CENTER_HORIZONTAL;
        rootView1.addView(valueLabel, lpActivityTitle);

        workoutLayout = new LinearLayout(context);
        workoutLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lpWorkoutLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpWorkoutLayout.setMargins(sidePadding, boldPadding, sidePadding, 0);
        rootView1.addView(workoutLayout, lpWorkoutLayout);

        workoutTitle = new StyledTextView2(context);
        workoutTitle.setText(AppUtils.localize("PlanPaneWorkout"));
        workoutTitle.setStyle(fontSubhead);
        workoutTitle.setTextColor(colorSubhead);

        LinearLayout.LayoutParams lpWorkoutTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        workoutLayout.addView(workoutTitle, lpWorkoutTitle);

        workoutLine1 = new StyledTextView2(context);
        workoutLine1.setStyle(fontHighlight);
        workoutLine1.setTextColor(colorHighlight);

        LinearLayout.LayoutParams lpWorkoutLine1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        workoutLayout.addView(workoutLine1, lpWorkoutLine1);

        workoutLine2 = new StyledTextView2(context);
        workoutLine2.setStyle(fontHighlight);
        workoutLine2.setTextColor(colorHighlight);

        LinearLayout.LayoutParams lpWorkoutLine2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        workoutLayout.addView(workoutLine2, lpWorkoutLine2);

        workoutLine3 = new StyledTextView2(context);
        workoutLine3.setStyle(fontHighlight);
        workoutLine3.setTextColor(colorHighlight);

        LinearLayout.LayoutParams lpWorkoutLine3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        workoutLayout.addView(workoutLine3, lpWorkoutLine3);

        workoutLine4 = new StyledTextView2(context);
        workoutLine4.setStyle(fontHighlight);
        workoutLine4.setTextColor(colorHighlight);

        LinearLayout.LayoutParams lpWorkoutLine4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        workoutLayout.addView(workoutLine4, lpWorkoutLine4);

        notesLayout = new LinearLayout(context);
        notesLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lpNotesLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpNotesLayout.setMargins(sidePadding, boldPadding, sidePadding, 0);
        rootView1.addView(notesLayout, lpNotesLayout);

        notesTitle = new StyledTextView2(context);
        notesTitle.setText(AppUtils.localize("PlanPaneNotes"));
        notesTitle.setStyle(fontSubhead);
        notesTitle.setTextColor(colorSubhead);

        LinearLayout.LayoutParams lpNotesTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notesLayout.addView(notesTitle, lpNotesTitle);

        notesText = new StyledTextView2(context);
        notesText.setStyle(fontHighlight);
        notesText.setTextColor(colorHighlight);

        LinearLayout.LayoutParams lpNotesText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notesLayout.addView(notesText, lpNotesText);

        // Taps do nothing until a listener is set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelected(WorkoutPlanPane.this);
                }
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press counts as handled only when a listener receives it; with none,
                // returning false leaves the event unconsumed.
                if (listener != null) {
                    listener.onLongSelected(WorkoutPlanPane.this);
                    return true;
                }
                return false;
            }
        });

        // A horizontal row weighted 1:8:1 gives the content column 80% of the width; for example
        // 500 px splits into 50, 400 and 50.
        LinearLayout rootView2 = new LinearLayout(context);
        rootView2.setOrientation(LinearLayout.HORIZONTAL);

        View spring1View = new View(context);
        LinearLayout.LayoutParams lpSpring1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        rootView2.addView(spring1View, lpSpring1);

        LinearLayout.LayoutParams lpRootView1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 8);
        rootView2.addView(rootView1, lpRootView1);

        View spring2View = new View(context);
        LinearLayout.LayoutParams lpSpring2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        rootView2.addView(spring2View, lpSpring2);

        FrameLayout.LayoutParams lpContentView = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int contentPadding = AppUtils.dpToPx(4);
        // 4 dp above and below keeps the content off the pane's top and bottom edges.
        lpContentView.setMargins(0, contentPadding, 0, contentPadding);
        addView(rootView2, lpContentView);
    }

    /**
     * Null or empty text hides the view without setting it, so a hidden view keeps its previous
     * text.
     */
    private void setTextOrHide(StyledTextView2 view, CharSequence text) {
        if (text != null && text.length() > 0) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the workout heading when the workout block is visible, otherwise the activity name
     * label, which may itself be hidden.
     */
    View getPrimaryLabel() {
        return workoutLayout.getVisibility() == View.VISIBLE ?
                workoutTitle :
                valueLabel;
    }

    /**
     * Each call sets the visibility of every label, block and the watermark again, so one pane can
     * be rebound to another activity.
     */
    void bind(Activity2 activity) {

        boolean hasActivity = activity.isUsedAsPlanActivity();

        String week;
        String term;
        String activityTitle;
        String workout1;
        String workout2;
        String workout3;
        String workout4;
        String notes;

        // Plan activities get their week title in upper case; others show a localized run label.
        week = (hasActivity ?
                PlanStore.getWeekTitle(activity.getActivityId()).toUpperCase() :
                AppUtils.localize("ActivityButtonRunViewLabel"));
        term = activity.getTotalsText();
        // Null for non-plan activities, which hides the name label.
        activityTitle = hasActivity ? activity.getNameOrDefault() : null;
        workout1 = activity.getWarmUpSummary();
        workout2 = activity.getWorkoutSummary();
        workout3 = activity.getCoolDownSummary();
        workout4 = activity.getSummaryText();
        notes = activity.getNotes().getText();

        setTextOrHide(titleLabel, week);
        setTextOrHide(subtitleLabel, term);
        setTextOrHide(valueLabel, activityTitle);

        // The block shows when any of the four summaries is non-empty; each line is then hidden on
        // its own when empty.
        if (AppUtils.isNotEmpty(workout1) ||
            AppUtils.isNotEmpty(workout2) ||
            AppUtils.isNotEmpty(workout3) ||
            AppUtils.isNotEmpty(workout4)) {
            workoutLayout.setVisibility(View.VISIBLE);
            setTextOrHide(workoutLine1, activity.getWarmUpSummary());
            setTextOrHide(workoutLine2, workout2);
            setTextOrHide(workoutLine3, workout3);
            setTextOrHide(workoutLine4, workout4);
        } else {
            workoutLayout.setVisibility(View.GONE);
        }

        // Notes follow the same rule: the block hides when the text is empty.
        if (AppUtils.isNotEmpty(notes)) {
            notesLayout.setVisibility(View.VISIBLE);
            setTextOrHide(notesText, activity.getNotes().getText());
        } else {
            notesLayout.setVisibility(View.GONE);
        }

        // The watermark appears only for a plan activity marked done.
        setCheckVisible(hasActivity && activity.isActivityDone());
    }

    void setCheckVisible(boolean visible) {
        checkMark.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setListener(PlanPaneListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!this.laidOut) {
            this.laidOut = true;

            if (this.listener != null) {
                this.listener.onLaidOut(this);
            }
        }
    }
}
