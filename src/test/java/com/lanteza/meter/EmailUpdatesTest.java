package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailUpdatesTest {
    /** With Elite bought by this test and a recipient set, starting a run sends an email to the server's outbox. */
    @Test
    public void startOfRunIsMailed() throws Exception {
        StandInServer.start();
        StartAppTest.launch();
        // The ticket a verified store purchase records (Product.addReceipt).
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        EmailUpdates.setEnabled(true);
        EmailUpdates.setToList("coach@example.com");
        EmailUpdates.setSendOnStart(true);

        RunModel.startRun(true, false, false, null);
        // Polls the server's outbox until the recipient shows up. The lambda cannot throw checked
        // exceptions, so a failure is rethrown as AssertionError.
        assertTrue(StandInServer.await(() -> {
            try {
                return StandInServer.call("/upload-email/", null).contains("coach@example.com");
            } catch (Exception e) { throw new AssertionError(e); }
        }));
    }

    /** A new user's EmailUpdates tab asks for recipients; tapping "Updates no recipients" opens the list editor. */
    @Test
    public void newUserEditsRecipients() {
        Activity top = StartAppTest.launch();
        Ticket.applyTicket(ProductId.EliteAndroid, TimePoint.now(), 0);
        MeterApplication.openTab(Section.EmailUpdates, top, false);
        top = StartAppTest.follow(top);
        assertEquals(EmailUpdatesSettingsActivity.class, top.getClass());
        // The tap target is found by its localized text, so it follows the app's language.
        StoredRun.tap(top.getWindow().getDecorView(), AppUtils.localize("EmailUpdatesNoRecipients"));
        top = StartAppTest.follow(top);
        assertEquals(EmailAddressListEditActivity.class, top.getClass());
    }
}
