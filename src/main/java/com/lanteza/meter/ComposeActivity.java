/*
 * Gives a multi-line text editor and returns or posts the text based on flags in the launching
 * intent. onContentReady reads the character limit and seeds the result with the passed-in text.
 * createContentView builds the optional remaining-characters counter and the editor, and updates
 * the counter on every edit. The submit menu item either uploads the text to MyFitnessPal for a
 * run, finishing the run and queueing exports, or returns the edited text as the result. Back and
 * home return the seeded text unchanged, except in the Twitter case, which may finish the run
 * instead.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class ComposeActivity extends MeterBaseActivity {
    private ComposeResult result;
    private EditText textField;
    /**
     * Maximum length from the intent. 0, the default, means no counter is shown.
     */
    private int charLimit;
    /**
     * Null when there is no limit; updateCounter checks for this.
     */
    private StyledTextView2 counterView;

    final static class ComposeIntent extends MeterBaseActivity.ActivityIntentExtras {
        ComposeIntent() {
            super(ComposeActivity.class);
        }

        void setSubmitButtonTitle(String value) {
            getIntent2().putExtra(prefixedKey("submitButtonTitle"), value);
        }

        void setTitle2(String value) {
            getIntent2().putExtra(prefixedKey("title"), value);
        }

        void setText2(String value) {
            getIntent2().putExtra(prefixedKey("text"), value);
        }

        int getCharLimit() {
            // 0 when the caller set no limit.
            return getIntent2().getIntExtra(prefixedKey("charLimit"), 0);
        }

        boolean isDone() {
            return getIntent2().getBooleanExtra(prefixedKey("done"), false);
        }

        int getRunId() {
            // -1 when no run id was passed.
            return getIntent2().getIntExtra(prefixedKey("runID"), -1);
        }

        boolean isSendMyFitnessPal() {
            return getIntent2().getBooleanExtra(prefixedKey("sendMyFitnessPal"), false);
        }

        boolean isSendTwitter() {
            return getIntent2().getBooleanExtra(prefixedKey("sendTwitter"), false);
        }

        String getSubmitButtonTitle() {
            return getIntent2().getStringExtra(prefixedKey("submitButtonTitle"));
        }

        String getText() {
            return getIntent2().getStringExtra(prefixedKey("text"));
        }

        String getTitle() {
            return getIntent2().getStringExtra(prefixedKey("title"));
        }

        void setSendMyFitnessPal(boolean value) {
            getIntent2().putExtra(prefixedKey("sendMyFitnessPal"), value);
        }

        void setSendTwitter(boolean value) {
            getIntent2().putExtra(prefixedKey("sendTwitter"), value);
        }

        ComposeIntent(Intent intent) {
            super(intent);
        }
    }

    final static class ComposeResult extends MeterBaseActivity.AppIntentHelper {
        ComposeResult() {
        }

        String getText() {
            Intent intent = getIntent3();
            // Returns null instead of failing when no intent is held.
            if (intent != null) {
                return intent.getStringExtra(prefixedKey("text"));
            }
            return null;
        }

        void setText3(String value) {
            getIntent3().putExtra(prefixedKey("text"), value);
        }

        ComposeResult(Intent intent) {
            super(intent);
        }
    }

    private void updateCounter() {
        if (counterView != null) {
            String text = textField.getText().toString();
            int length = text.length();
            // Shows how many characters remain, which goes negative when the text is too long. For
            // example, a limit of 140 with 150 characters shows "-10" in red.
            counterView.setText(AppUtils.format("%d", Integer.valueOf(charLimit - text.length())));
            if (length > charLimit) {
                counterView.setTextColor(Colors.redColor);
            } else {
                counterView.setTextColor(Colors.darkGrayColor);
            }
        }
    }

    @Override
    void markStarted() {
        super.markStarted();
        Window window = getWindow();
        if (window != null) {
            // 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard opens with the screen.
            window.setSoftInputMode(5);
        }
    }

    @Override
    public void onBackPressed() {
        // The base back handling runs first, before the run is finished or the result is set.
        super.onBackPressed();
        ComposeIntent intent = new ComposeIntent(getIntent());
        // In the Twitter flow, backing out only finishes the run when the done flag is set, and
        // sends no result.
        if (intent.isSendTwitter()) {
            if (intent.isDone()) {
                RunModel.finishRun(false, false, false);
            }
        } else {
            // The result still holds the text seeded in onContentReady, so backing out returns the
            // original text and drops any edits.
            setResult(-1, result.getIntent3());
            if (isModal()) {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(new ComposeIntent(getIntent()).getSubmitButtonTitle());
        // 1 is SHOW_AS_ACTION_IF_ROOM, so the submit title sits in the action bar when it fits.
        item.setShowAsAction(1);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String text = textField.getText().toString();
                ComposeIntent intent = new ComposeIntent(getIntent());
                if (intent.isSendMyFitnessPal()) {
                    AppLog.log("ComposeActivity sendMyFitnessPal");
                    int id = intent.getRunId();
                    MyFitnessPalLink.uploadActivity(id, text);
                    // When the done flag is set, the run is finished after the upload call.
                    if (intent.isDone()) {
                        RunModel.finishRun(false, false, false);
                    }
                    LapEvent ctx = LapEvent.OnDone;
                    // One export is queued for each format, map, GPX, TCX, FIT or CSV, that
                    // MyFitnessPalLink reports a link for at the OnDone event.
                    if (MyFitnessPalLink.hasMapLink(ctx)) {
                        RunStore.queueKmlExport(id, ctx);
                    }
                    if (MyFitnessPalLink.hasGpxLink(ctx)) {
                        RunStore.queueGpxExport(id);
                    }
                    if (MyFitnessPalLink.hasTcxLink(ctx)) {
                        RunStore.queueTcxExport(id);
                    }
                    if (MyFitnessPalLink.hasFitLink(ctx)) {
                        RunStore.queueFitExport(id);
                    }
                    if (MyFitnessPalLink.hasCsvLink(ctx)) {
                        RunStore.queueCsvExport(id);
                    }
                } else {
                    // Otherwise the edited text replaces the seeded text and is returned with code
                    // -1 (Activity.RESULT_OK).
                    result.setText3(text);
                    setResult(-1, result.getIntent3());
                }
                if (isModal()) {
                    finish();
                }
                return true;
            }
        });
        return true;
    }

    @Override
    View createContentView() {
        ComposeIntent intent = new ComposeIntent(getIntent());
        LinearLayout root = new LinearLayout(getActivityContext());
        root.setOrientation(1);
        // The counter is built only if charLimit is already positive when the view is made.
        if (charLimit > 0) {
            counterView = new StyledTextView2(getActivityContext());
            // 8388613 is Gravity.END, so the counter sits at the trailing edge above the editor.
            counterView.setGravity(8388613);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            root.addView(counterView, params);
        }
        textField = new EditText(getActivityContext());
        textField.setText(intent.getText());
        textField.setInputType(InputType.LongMessage.getFlags());
        textField.setSingleLine(false);
        // 48 is Gravity.TOP, so text starts at the top of the stretched editor.
        textField.setGravity(48);
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCounter();
            }
        });
        // Weight 1 lets the editor take all height below the counter.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -2, 1.0f);
        root.addView(textField, params2);
        // The counter is filled once so it is right before the first edit.
        if (charLimit > 0) {
            updateCounter();
        }
        return root;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        ComposeIntent intent = new ComposeIntent(getIntent());
        charLimit = intent.getCharLimit();
        result = new ComposeResult();
        // Seeding the result with the incoming text makes back and home return it unchanged unless
        // submit overwrote it.
        result.setText3(intent.getText());
        setTitle(intent.getTitle());
    }

    @Override
    void onHomeSelected() {
        super.onHomeSelected();
        ComposeIntent intent = new ComposeIntent(getIntent());
        // Same exit rule as onBackPressed, so home and back behave the same.
        if (intent.isSendTwitter()) {
            if (intent.isDone()) {
                RunModel.finishRun(false, false, false);
            }
        } else {
            setResult(-1, result.getIntent3());
            if (isModal()) {
                finish();
            }
        }
    }
}
