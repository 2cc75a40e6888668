package app.moxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MoxyDataPageTest {

    /**
     * Takes ints so bytes above 0x7F can be written without casts. The cast fails with
     * ClassCastException if the payload parses to another page type.
     */
    private static MeasurementPage parse(int... b) {
        byte[] payload = new byte[b.length];
        for (int i = 0; i < b.length; i++) payload[i] = (byte) b[i];
        return (MeasurementPage) MoxyDataPage.parsePage(payload);
    }

    /** ANT+ muscle oxygen page 1: 12-bit total haemoglobin (0.01 g/dl) and 10-bit SmO2 (0.1 %), packed LSB first. */
    @Test
    public void measurementPageGivesHaemoglobinAndSaturation() {
        // total 1234, previous SmO2 655, current SmO2 700; 1 s measurement interval
        MeasurementPage page = parse(0x01, 5, 0x00, 0x06, 0xD2, 0xF4, 0x28, 0xAF);
        // Bytes 4 to 7 read little-endian as 0xAF28F4D2. Bits 0 to 11 give 0x4D2 = 1234, so 12.34
        // g/dl. Bits 12 to 21 give 0x28F = 655, and bits 22 to 31 give 0x2BC = 700, so 70.0 %.
        assertEquals(12.34, page.getTotalHemoConcentration(), 1e-9);
        assertEquals(70.0, page.getCurrentSatHemo(), 1e-9);
        assertEquals(MeasurementPage.HemoStatus.VALID, page.getTotalHemoStatus());
        assertEquals(MeasurementPage.HemoStatus.VALID, page.getCurrentSatHemoStatus());
        assertEquals(PageType.MEASUREMENT, page.getPageType());
    }

    /** Reserved codes and out-of-range values mark the reading; command and unknown pages are not parsed. */
    @Test
    public void reservedAndOutOfRangeValuesAreFlagged() {
        // total 0xFFE (ambient light), current 0x3FF (invalid)
        MeasurementPage light = parse(0x01, 0, 0x00, 0x00, 0xFE, 0x0F, 0xC0, 0xFF);
        // 0xFFC00FFE splits into total 0xFFE, previous 0 and current 0x3FF.
        assertEquals(MeasurementPage.HemoStatus.AMBIENT_LIGHT_TOO_HIGH, light.getTotalHemoStatus());
        assertEquals(MeasurementPage.HemoStatus.INVALID, light.getCurrentSatHemoStatus());

        // total 4001 (> 4000), current 1001 (> 1000)
        MeasurementPage range = parse(0x01, 0, 0x00, 0x00, 0xA1, 0x4F, 0x5F, 0xFA);
        // 0xFA5F4FA1 splits into total 0xFA1 = 4001, previous 500 and current 0x3E9 = 1001.
        assertEquals(MeasurementPage.HemoStatus.INVALID, range.getTotalHemoStatus());
        assertEquals(MeasurementPage.HemoStatus.INVALID, range.getCurrentSatHemoStatus());

        // Pages 0x10 and 0x07 both give null, not a page.
        assertNull(MoxyDataPage.parsePage(new byte[] {0x10, 0, 0, 0, 0, 0, 0, 0}));
        assertNull(MoxyDataPage.parsePage(new byte[] {0x07, 0, 0, 0, 0, 0, 0, 0}));
    }
}
