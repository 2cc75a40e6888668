/*
 * A test screen for speech output, shown as a grouped table with an entry for the text to speak, a
 * play entry and a stop entry. onContentReady builds the table model, and the list callbacks map
 * each section and row back to an entry tag through it. Editing the text entry opens a dialog;
 * saving stores the text and starts speaking at once. Play restarts speech of the stored text, and
 * stop releases the current controller. Starting, releasing and the finished callback all
 * synchronize on one lock, so a finishing controller clears the field only if it is still the
 * current one.
 */
package com.lanteza.meter;

import android.view.Gravity;

public final class SpeakTestActivity extends AbstractListFragment
{
    /**
     * Guards speechPlayer. startPlayer calls releasePlayer while already holding this lock, which
     * works because Java monitors are reentrant.
     */
    private final Object playerLock = new Object();
    private SpeechController speechPlayer;
    static final class SpeakTestLauncher
        extends ActivityIntentExtras
    {
        SpeakTestLauncher() {
            super(SpeakTestActivity.class);
        }
    }
    private EventLog testModel;
    /**
     * Stops the current controller, detaches its listener and drops it. Does nothing when no
     * controller is active.
     */
    private void releasePlayer() {
        synchronized (playerLock) {
            if (speechPlayer != null) {
                speechPlayer.stop();
                speechPlayer.setListener(null);
                speechPlayer = null;
            }
        }
    }
    /**
     * Does nothing while the stored text is empty. Any earlier controller is released first, so
     * pressing play twice restarts speech instead of overlapping it.
     */
    private void startPlayer() {
        if (AppUtils.isNotEmpty(speechText)) {
            synchronized (playerLock) {
                releasePlayer();
                speechPlayer = new SpeechController();
                speechPlayer.setListener(new SpeechController.SpeechListener() {
                    @Override
                    void onFinished(SpeechController controller) {
                        synchronized (playerLock) {
                            // A controller that has already been replaced by a later start can
                            // still report finishing. This identity check stops it from releasing
                            // the newer controller.
                            if (speechPlayer == controller) {
                                releasePlayer();
                            }
                        }
                    }
                });
                speechPlayer.speak(speechText);
            }
        }
    }
    private void stopSpeech() {
        releasePlayer();
    }
    /**
     * Static, so the entered text outlives this screen and is shown again the next time the screen
     * opens.
     */
    private static String speechText;
    @Override
    void markStarted() {
        super.markStarted();
        TableView.reloadData(getListView());
    }
    @Override
    TableCell bindItem(int section, int row, TableCell cachedCell) {
        // Tags are the ids given to the entries in onContentReady: 0 is the text entry, 1 is play,
        // 2 is stop.
        int tag = testModel.findIdByPair(section, row);
        TableCell cell = (cachedCell != null) ? cachedCell : new TableCell(getActivityContext());
        switch (tag) {
        case 0:
            // When isDefaultText accepts the stored text, the cell shows the entry's label in the
            // plain colour. Otherwise it shows the entered text using the state colour.
            if (AppUtils.isDefaultText(speechText)) {
                cell.setText(testModel.textAt(section, row));
                cell.applyTextColor();
            } else {
                cell.setText(speechText);
                cell.applyTextColorForState();
            }
            break;
        case 1:
            cell.setText(testModel.textAt(section, row));
            cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
            break;
        case 2:
            cell.setText(testModel.textAt(section, row));
            cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
            break;
        }
        return cell;
    }
    @Override
    void onItemUpdated(int section, int row, TableCell cell) {
        int tag = testModel.findIdByPair(section, row);
        switch (tag) {
        case 0:
        {
            TextEditDialog dialog = new TextEditDialog(getActivityContext(), InputType.LongMessage);
            dialog.setTitle(testModel.textAt(section, row));
            dialog.setListener(new TextEditDialog.TextEditListener() {
                @Override
                String getText() {
                    return speechText;
                }
                @Override
                void saveText(String text, boolean doSave) {
                    // Cancelling leaves the stored text and any running speech untouched.
                    if (!doSave) return;
                    speechText = text;
                    // The row is reloaded before speaking so the table already shows the new text.
                    TableView.reloadRow(getListView(), section, row);
                    startPlayer();
                }
                @Override
                boolean isValid(String text) {
                    return true;
                }
            });
            dialog.show();
            break;
        }
        case 1:
            startPlayer();
            break;
        case 2:
            stopSpeech();
            break;
        }
    }
    @Override
    int getItemCount() {
        return testModel.sizeHint();
    }
    @Override
    int getItemType(int marker) {
        return testModel.countInMarker(marker);
    }
    @Override
    int getSpanCount() {
        return testModel.markerCount();
    }
    @Override
    int getPosition(int section, int row) {
        return testModel.findIdByPair(section, row);
    }
    @Override
    void onContentReady() {
        super.onContentReady();
        getListView().setStyle(TableView.TableStyle.Grouped);
        // Each startMarker begins a new group for the entries that follow it; getSpanCount reports
        // how many groups there are.
        testModel = EventLog.create();
        testModel.startMarker();
        testModel.addEntry(0, AppUtils.localize("SpeakTestEnterText"));
        testModel.startMarker();
        testModel.addEntry(1, AppUtils.localize("Play"));
        testModel.startMarker();
        testModel.addEntry(2, AppUtils.localize("StopButtonRunViewLabel"));
        setTitle(AppUtils.localize("SpeakTest"));
    }
}
