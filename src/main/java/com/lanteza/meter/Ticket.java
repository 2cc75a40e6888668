/*
 * Keeps the user's purchase tickets in one comma-separated column of the meter row whose key is 1.
 * Each ticket is a product code plus an expiry day counted from the epoch. init loads and parses
 * that column, then fills a static registry that maps each product to flags (pro, rflkt, elite,
 * android, voice) and a renewal duration. A ticket is stored as a fixed-layout record holding the
 * code, the day, the app instance id bytes and a SHA-1 of a seed built from them; the bytes are
 * swapped and Base64-encoded, and parse reverses this and rejects tickets whose hash does not
 * match. addTicket and applyTicket change the list and save it, which clears the cached summary
 * that getStatus folds into one expiry day and a validity flag.
 */
package com.lanteza.meter;

import android.util.Base64;

import com.lanteza.meter.Ticket.TicketDefinition.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Calendar.YEAR;

/**
 * One ticket: a product and a day number since the epoch, where 0 means the ticket never expires.
 */
final class Ticket {

    /**
     * Static description of one product kind, built only by the register helpers; every flag stays
     * false unless a helper sets it.
     */
    final static class TicketDefinition {

        /**
         * Product this definition describes; None until register overwrites it.
         */
        private ProductId item;

        /**
         * Text that getLabel returns, and so what toString shows for the product.
         */
        private String label;

        /**
         * Every android definition is also elite, because registerAndroid goes through
         * registerTimed.
         */
        private boolean android;
        private boolean elite;
        private boolean rflkt;
        private boolean pro;
        private boolean voice;

        /**
         * Renewal length used by advanceExpiry and rewindExpiry; it stays None for the none, pro,
         * rflkt and voice products, which have no period.
         */
        Duration duration;

        TicketDefinition() {
            this.item = ProductId.None;
            this.duration = Duration.None;
        }

        /**
         * Period lengths for timed products; None makes both expiry helpers return null.
         */
        enum Duration {

            None,
            OneDay,
            OneWeek,
            OneMonth,
            TwoMonths,
            ThreeMonths,
            SixMonths,
            OneYear,
            TwoYears
        }
    }

    /**
     * Fixed for the ticket's life; only days can change, and only through applyTicket.
     */
    private final ProductId item;
    /**
     * Whole days since the epoch, from dateToDays; 0 means no expiration, and the short limits the
     * range to 32767 days, about 89.7 years after 1970.
     */
    private short days;

    /**
     * Every definition, in registration order.
     */
    private static final ArrayList<TicketDefinition> allTypes = new ArrayList();
    /**
     * Lookup used by all the is* checks and by getLabel and getDuration; while it is empty they
     * return false, "unknown" or None.
     */
    private static final Map<ProductId, TicketDefinition> typesByItem = new HashMap<>();

    /**
     * In-memory ticket list. It is null until loadTickets runs and again after reset; isUsable and
     * canUseNow branch on that null.
     */
    private static ArrayList<Ticket> tickets;
    /**
     * Memo of getTicketSummary. loadTickets, saveTickets and reset set it to null, so every list
     * change forces a recount.
     */
    private static TicketSummary cachedStatus;

    Ticket(ProductId item, short days) {
        this.item = item;
        this.days = days;
    }

    /**
     * Turns a day number back into the midnight instant that starts that day, for example 19000
     * days gives 1,641,600,000 seconds; 0 gives null, meaning no expiry.
     */
    private static TimePoint daysToDate(short days) {

        if (days == 0) {
            return null;
        }

        int secs = days * 24 * 60 * 60;

        return TimePoint.fromSeconds(secs);
    }

    /**
     * Floors seconds to whole days, so any instant within a day maps to that day: 1,641,686,399
     * seconds is 19000.99 days and gives 19000. A null date gives 0, which callers read as no
     * expiration.
     */
    static short dateToDays(TimePoint date) {

        if (date == null) {
            return 0;
        }

        double secs = date.toEpochSeconds();

        return (short)Math.floor(secs / 24.0 / 60.0 / 60.0);
    }

    static void onInit() {
    }

    static void onReset() {
    }

    /**
     * Loading comes first, which works because parse resolves codes through ProductId.fromCode and
     * not the registry. The flags that getStatus relies on exist only once registerAll has run.
     */
    static void init() {

        AppLog.logMessage("Ticket init");

        loadTickets();
        registerAll();
    }

    /**
     * Plain register marks only pro or rflkt; registerTimed marks elite with a period;
     * registerAndroid also marks android; registerVoice marks voice with no period.
     */
    private static void registerAll() {

        register(ProductId.None, "none");
        register(ProductId.Pro, "pro").pro = true;
        register(ProductId.Rflkt, "rflkt").rflkt = true;

        registerTimed(ProductId.EliteFromFree, "eliteFromFree", Duration.OneYear);
        registerTimed(ProductId.EliteFromPro, "eliteFromPro", Duration.OneYear);
        registerTimed(ProductId.EliteFromElite, "eliteFromElite", Duration.OneYear);

        registerTimed(ProductId.EliteMonth, "eliteMonth", Duration.OneMonth);

        registerTimed(ProductId.EliteTwoYear, "eliteTwoYear", Duration.TwoYears);

        registerTimed(ProductId.EliteFromPro2, "eliteFromPro2", Duration.OneYear);
        registerTimed(ProductId.EliteFromPro3, "eliteFromPro3", Duration.OneYear);
        registerTimed(ProductId.EliteFromFree2, "eliteFromFree2", Duration.OneYear);

        registerTimed(ProductId.EliteTwoMonth, "eliteTwoMonth",  Duration.TwoMonths);

        registerTimed(ProductId.EliteThreeMonth, "eliteThreeMonth",  Duration.ThreeMonths);

        registerAndroid(ProductId.EliteAndroid, "eliteAndroid", Duration.OneYear);
        registerAndroid(ProductId.EliteAndroidDay, "eliteAndroidDay", Duration.OneDay);
        registerAndroid(ProductId.EliteAndroidTrial, "eliteAndroidTrial", Duration.OneYear);

        registerTimed(ProductId.EliteiOS, "eliteiOS", Duration.OneYear);

        registerTimed(ProductId.EliteGroup1Years1, "eliteGroup1Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup2Years1, "eliteGroup2Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup3Years1, "eliteGroup3Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup3Months1, "eliteGroup3Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup4Years1, "eliteGroup4Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup4Months1, "eliteGroup4Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup5Years1, "eliteGroup5Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup5Months1, "eliteGroup5Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup6Years1, "eliteGroup6Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup6Months1, "eliteGroup6Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup7Years1, "eliteGroup7Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup7Months1, "eliteGroup7Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup8Years1, "eliteGroup8Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup8Months1, "eliteGroup8Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup9Years1, "eliteGroup9Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup9Months1, "eliteGroup9Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup10Years1, "eliteGroup10Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup11Years1, "eliteGroup11Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup12Years1, "eliteGroup12Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup13Years1, "eliteGroup13Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup14Months1, "eliteGroup14Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup15Months1, "eliteGroup15Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup16Months1, "eliteGroup16Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup17Months1, "eliteGroup17Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup18Years1, "eliteGroup18Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup19Years1, "eliteGroup19Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup19Months1, "eliteGroup19Months1", Duration.OneMonth);
        registerTimed(ProductId.EliteGroup20Years1, "eliteGroup20Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup21Years1, "eliteGroup21Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup22Years1, "eliteGroup22Years1", Duration.OneYear);
        registerTimed(ProductId.EliteGroup23Years1, "eliteGroup23Years1", Duration.OneYear);

        registerAndroid(ProductId.EliteTestAndroidWeeks1Minutes5, "eliteTestAndroidWeeks1Miutes5", Duration.OneWeek);
        registerAndroid(ProductId.EliteTestAndroidMonths1Minutes5, "eliteTestAndroidMonths1Minutes5", Duration.OneMonth);
        registerAndroid(ProductId.EliteTestAndroidMonths3Minutes10, "eliteTestAndroidMonths3Minutes10", Duration.ThreeMonths);
        registerAndroid(ProductId.EliteTestAndroidMonths6Minutes15, "eliteTestAndroidMonths6Minutes15", Duration.SixMonths);
        registerAndroid(ProductId.EliteTestAndroidYears1Minutes30, "eliteTestAndroidYears1Minutes30", Duration.OneYear);

        registerTimed(ProductId.EliteTestGroup1Weeks1Minutes3, "eliteTestGroup1Weeks1Minutes3", Duration.OneWeek);
        registerTimed(ProductId.EliteTestGroup1Months1Minutes5, "eliteTestGroup1Months1Minutes5", Duration.OneMonth);
        registerTimed(ProductId.EliteTestGroup1Months2Minutes10, "eliteTestGroup1Months2Minutes10", Duration.TwoMonths);
        registerTimed(ProductId.EliteTestGroup1Months3Minutes15, "eliteTestGroup1Months3Minutes15", Duration.ThreeMonths);
        registerTimed(ProductId.EliteTestGroup1Months6Minutes30, "eliteTestGroup1Months6Minutes30", Duration.SixMonths);
        registerTimed(ProductId.EliteTestGroup1Years1Hours1, "eliteTestGroup1Years1Hours1", Duration.OneYear);

        registerVoice(ProductId.VoiceBritishElizabeth, "voiceBritishElizabeth");
        registerVoice(ProductId.VoiceBritishGraham, "voiceBritishGraham");
        registerVoice(ProductId.VoiceBritishLucy, "voiceBritishLucy");
        registerVoice(ProductId.VoiceArabicEnglishNizar, "voiceArabicEnglishNizar");
        registerVoice(ProductId.VoiceBritishPeter, "voiceBritishPeter");
        registerVoice(ProductId.VoiceBritishRachel, "voiceBritishRachel");
        registerVoice(ProductId.VoiceCanadianFrenchLouise, "voiceCanadianFrenchLouise");
        registerVoice(ProductId.VoiceFrenchAlice, "voiceFrenchAlice");
        registerVoice(ProductId.VoiceFrenchAntoine, "voiceFrenchAntoine");
        registerVoice(ProductId.VoiceFrenchBruno, "voiceFrenchBruno");
        registerVoice(ProductId.VoiceFrenchClaire, "voiceFrenchClaire");
        registerVoice(ProductId.VoiceFrenchJulie, "voiceFrenchJulie");
        registerVoice(ProductId.VoiceFrenchMargaux, "voiceFrenchMargaux");
        registerVoice(ProductId.VoiceGermanJulia, "voiceGermanJulia");
        registerVoice(ProductId.VoiceGermanKlaus, "voiceGermanKlaus");
        registerVoice(ProductId.VoiceGermanSarah, "voiceGermanSarah");
        registerVoice(ProductId.VoiceGermanAndreas, "voiceGermanAndreas");
        registerVoice(ProductId.VoiceIndianEnglishDeepa, "voiceIndianEnglishDeepa");
        registerVoice(ProductId.VoiceItalianChiara, "voiceItalianChiara");
        registerVoice(ProductId.VoiceItalianVittorio, "voiceItalianVittorio");
        registerVoice(ProductId.VoiceItalianFabiana, "voiceItalianFabiana");
        registerVoice(ProductId.VoiceAustralianEnglishTyler, "voiceAustralianEnglishTyler");
        registerVoice(ProductId.VoiceUSEnglishHeather, "voiceUSEnglishHeather");
        registerVoice(ProductId.VoiceUSEnglishLaura, "voiceUSEnglishLaura");
        registerVoice(ProductId.VoiceUSEnglishRyan, "voiceUSEnglishRyan");
        registerVoice(ProductId.VoiceUSEnglishTracy, "voiceUSEnglishTracy");
        registerVoice(ProductId.VoiceUSEnglishMicah, "voiceUSEnglishMicah");
        registerVoice(ProductId.VoiceUSEnglishSaul, "voiceUSEnglishSaul");
        registerVoice(ProductId.VoiceUSEnglishWill, "voiceUSEnglishWill");
        registerVoice(ProductId.VoiceJapaneseSakura, "voiceJapaneseSakura");
        registerVoice(ProductId.FreeVoiceBritishElizabeth, "freeVoiceBritishElizabeth");
        registerVoice(ProductId.FreeVoiceBritishGraham, "freeVoiceBritishGraham");
        registerVoice(ProductId.FreeVoiceBritishLucy, "freeVoiceBritishLucy");
        registerVoice(ProductId.FreeVoiceArabicEnglishNizar, "freeVoiceArabicEnglishNizar");
        registerVoice(ProductId.FreeVoiceBritishPeter, "freeVoiceBritishPeter");
        registerVoice(ProductId.FreeVoiceBritishRachel, "freeVoiceBritishRachel");
        registerVoice(ProductId.FreeVoiceCanadianFrenchLouise, "freeVoiceCanadianFrenchLouise");
        registerVoice(ProductId.FreeVoiceFrenchAlice, "freeVoiceFrenchAlice");
        registerVoice(ProductId.FreeVoiceFrenchAntoine, "freeVoiceFrenchAntoine");
        registerVoice(ProductId.FreeVoiceFrenchBruno, "freeVoiceFrenchBruno");
        registerVoice(ProductId.FreeVoiceFrenchClaire, "freeVoiceFrenchClaire");
        registerVoice(ProductId.FreeVoiceFrenchJulie, "freeVoiceFrenchJulie");
        registerVoice(ProductId.FreeVoiceFrenchMargaux, "freeVoiceFrenchMargaux");
        registerVoice(ProductId.FreeVoiceGermanJulia, "freeVoiceGermanJulia");
        registerVoice(ProductId.FreeVoiceGermanKlaus, "freeVoiceGermanKlaus");
        registerVoice(ProductId.FreeVoiceGermanSarah, "freeVoiceGermanSarah");
        registerVoice(ProductId.FreeVoiceGermanAndreas, "freeVoiceGermanAndreas");
        registerVoice(ProductId.FreeVoiceIndianEnglishDeepa, "freeVoiceIndianEnglishDeepa");
        registerVoice(ProductId.FreeVoiceItalianChiara, "freeVoiceItalianChiara");
        registerVoice(ProductId.FreeVoiceItalianVittorio, "freeVoiceItalianVittorio");
        registerVoice(ProductId.FreeVoiceItalianFabiana, "freeVoiceItalianFabiana");
        registerVoice(ProductId.FreeVoiceAustralianEnglishTyler, "freeVoiceAustralianEnglishTyler");
        registerVoice(ProductId.FreeVoiceUSEnglishHeather, "freeVoiceUSEnglishHeather");
        registerVoice(ProductId.FreeVoiceUSEnglishLaura, "freeVoiceUSEnglishLaura");
        registerVoice(ProductId.FreeVoiceUSEnglishRyan, "freeVoiceUSEnglishRyan");
        registerVoice(ProductId.FreeVoiceUSEnglishTracy, "freeVoiceUSEnglishTracy");
        registerVoice(ProductId.FreeVoiceUSEnglishMicah, "freeVoiceUSEnglishMicah");
        registerVoice(ProductId.FreeVoiceUSEnglishSaul, "freeVoiceUSEnglishSaul");
        registerVoice(ProductId.FreeVoiceUSEnglishWill, "freeVoiceUSEnglishWill");
        registerVoice(ProductId.FreeVoiceJapaneseSakura, "freeVoiceJapaneseSakura");


    }

    /**
     * Replaces the in-memory list with the stored tokens. A null or empty column leaves an empty
     * list, and tokens that fail parse or repeat an earlier item and day are dropped.
     */
    private static void loadTickets() {

        // The summary depends on the list being replaced, so it must be recomputed.
        cachedStatus = null;

        tickets = new ArrayList<Ticket>();

        SqlStatement ss = SqlStatement.getCached("SELECT tickets FROM meter WHERE key=1");

        // Steps to the single row and reads its first column; resetAndDeactivate hands the cached
        // statement back for reuse.
        ss.step();
        String s = ss.getString();
        ss.resetAndDeactivate();

        if (s == null || s.length() <= 0) {
            return;
        }

        // Commas match the separator saveTickets joins with. URL-safe Base64 never produces a
        // comma, so a token cannot be split apart.
        String[] ticketTokens = s.split(",");

        for (String token : ticketTokens) {

            Ticket ticket = Ticket.parse(token);
            if (ticket == null) {
                continue;
            }

            // don't add duplicate tickets
            if (ticket.containsTicket(tickets)) {
                continue;
            }

            tickets.add(ticket);
        }
    }

    /**
     * Blanks only the stored column. The in-memory list and the cache stay as they are, so a later
     * saveTickets writes the old list back unless reset or loadTickets runs first.
     */
    static void clearTickets() {

        SqlStatement ss = SqlStatement.getCached("UPDATE meter SET tickets='' WHERE key=1");
        ss.step();
        ss.resetAndDeactivate();
    }

    /**
     * Rewrites the whole column from the in-memory list; an empty list binds null instead of an
     * empty string, and loadTickets treats both the same way.
     */
    private static void saveTickets() {

        // Cleared before writing so the next status query sees the changed list.
        cachedStatus = null;

        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> tokens = new ArrayList<String>();

        for (Ticket ticket : tickets) {
            keys.add(ticket.toKey());
            tokens.add(ticket.toToken());
        }

        String ticketsKey = null;
        if (keys.size() > 0) {
            ticketsKey = AppUtils.join(keys, ",");
        }

        String ticketsToken = null;
        if (tokens.size() > 0) {
            ticketsToken = AppUtils.join(tokens, ",");
        }

        SqlStatement ss = SqlStatement.getCached("UPDATE meter SET tickets=? WHERE key=1");
        ss.bindString(ticketsToken);
        ss.step();
        ss.resetAndDeactivate();

        PaidUserDefaults.save();
    }

    // record the first upgrade time for a pro or elite ticket
    private static void ensureUpgradeTime(ProductId item) {

        // Pro is checked first. No registered definition is both pro and elite, so at most one
        // branch writes.
        if (Ticket.isPro(item)) {

            SqlStatement ss = new SqlStatement("SELECT proUpgradeTime FROM meter WHERE key=1");
            ss.step();
            TimePoint proUpgradeTime = ss.getDateUtc();
            ss.close();

            // Written only while the column is still null, so the first upgrade time stays fixed
            // on later tickets.
            if (proUpgradeTime == null) {
                ss = new SqlStatement("UPDATE meter SET proUpgradeTime=? WHERE key=1");
                ss.bindUtcDate(TimePoint.now());
                ss.step();
                ss.close();
            }
        } else if (Ticket.isElite(item)) {

            SqlStatement ss = new SqlStatement("SELECT eliteUpgradeTime FROM meter WHERE key=1");
            ss.step();
            TimePoint eliteUpgradeTime = ss.getDateUtc();
            ss.close();

            if (eliteUpgradeTime == null) {
                ss = new SqlStatement("UPDATE meter SET eliteUpgradeTime=? WHERE key=1");
                ss.bindUtcDate(TimePoint.now());
                ss.step();
                ss.close();
            }
        }
    }

    /**
     * The seed joins four fixed salt strings with the product code, the day and
     * AppUtils.appInstanceId. A token's hash therefore matches only where the instance id is the
     * same as when it was made.
     */
    private static String buildChecksumSeed(ProductId item, short days) {

        char[] c1 = new char[] { 'S', 'A', 'L', 'T', 'P', 'T', '0', '1' };

        char[] c2 = new char[] { 'S', 'A', 'L', 'T', 'P', 'T', '0', '2' };

        char[] c3 = new char[] { 'S', 'A', 'L', 'T', 'P', 'T', '0', '3' };

        char[] c4 = new char[] { 'S', 'A', 'L', 'T', 'P', 'T', '0', '4' };

        String s1 = new String(c1);
        String s2 = new String(c2);
        String s3 = new String(c3);
        String s4 = new String(c4);

        String seed = AppUtils.format("%s%d%s%d%s%s%s",
                s1, item.getCode(), s2, days, s3, AppUtils.appInstanceId, s4);

        return seed;
    }

    /**
     * Swaps each of the first twelve bytes with the position in to at the same index, working on a
     * copy. Input shorter than 32 bytes gives null, which parse treats as an invalid token.
     */
    private static byte[] swapBytePositions(byte[] data) {

        // swaps twelve byte pairs of a ticket record; applying it twice restores the data

        int[] from = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        int[] to = new int[] { 31-19, 31-17, 31-15, 31-13, 31, 31-2, 31-4, 31-6, 31-8, 31-10, 31-12, 31-14 };

        if (data.length < 32) {
            return null;
        }

        // Copying keeps the caller's array unchanged.
        data = Arrays.copyOf(data, data.length);

        // Swaps run in index order; reordering them would change the result wherever positions
        // repeat.
        for (int i = 0; i < 12; i++) {
            byte temp = data[to[i]];
            data[to[i]] = data[from[i]];
            data[from[i]] = temp;
        }

        return data;
    }

    /**
     * Adds the definition to both collections and returns it so callers can set flags; a second
     * call for the same item replaces the map entry but appends to the list.
     */
    private static TicketDefinition register(ProductId item, String label) {

        TicketDefinition type = new TicketDefinition();
        type.item = item;
        type.label = label;
        allTypes.add(type);
        typesByItem.put(item, type);

        return type;
    }

    /**
     * Marks the product elite and gives it a renewal period.
     */
    private static TicketDefinition registerTimed(ProductId item, String label, TicketDefinition.Duration duration) {

        TicketDefinition type = register(item, label);
        type.elite = true;
        type.duration = duration;

        return type;
    }

    /**
     * Adds the android flag on top of the elite and duration set by registerTimed.
     */
    private static TicketDefinition registerAndroid(ProductId item, String label, TicketDefinition.Duration duration) {

        TicketDefinition type = registerTimed(item, label, duration);
        type.android = true;

        return type;
    }

    /**
     * Voice products are neither elite nor timed, so they never count toward status.
     */
    private static TicketDefinition registerVoice(ProductId item, String label) {

        TicketDefinition type = register(item, label);
        type.voice = true;

        return type;
    }

    /**
     * Drops the in-memory state; until init runs again, isUsable and canUseNow fall back to
     * PaidUserDefaults.
     */
    static void reset() {

        tickets = null;
        cachedStatus = null;
    }

    /**
     * Equality ignores the instance id and hash, so two tokens for one product and day count as
     * the same ticket.
     */
    private boolean sameItemAndDays(Ticket other) {
        return this.item == other.item && this.days == other.days;
    }

    /**
     * Linear scan of the given list using item-and-day equality.
     */
    private boolean containsTicket(ArrayList<Ticket> otherTickets) {

        for (Ticket other : otherTickets) {
            if (other.sameItemAndDays(this)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the record (code, day, 8 instance id bytes and a 20-byte SHA-1 of the seed), swaps
     * bytes and encodes it without padding. A 32-byte record becomes 43 characters, because 32 × 4
     * / 3 rounds up to 43.
     */
    private String toToken() {

        TicketRecord record = new TicketRecord();
        record.setItemId(this.item);
        record.setExpirationDay(this.days);
        record.setAppInstanceId(HashUtils.hexToBytes(AppUtils.appInstanceId));
        record.setSha1Hash(HashUtils.sha1Bytes(buildChecksumSeed(this.item, this.days)));

        byte[] data = record.getData();
        data = swapBytePositions(data);

        String token = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING);

        return token;
    }

    /**
     * Encodes only the code and the day, so the key is the same on any install: with two-byte
     * shorts, 4 bytes give 8 hex characters.
     */
    private String toKey() {

        TicketKeyRecord record = new TicketKeyRecord();
        record.setItemId(this.item);
        record.setExpirationDay(this.days);

        return HashUtils.bytesToHex(record.getData());
    }

    /**
     * Reverses toToken and returns null on a short record, a missing code or a hash mismatch. The
     * expected hash is rebuilt from the stored code and day plus the current instance id; the
     * instance id bytes inside the record are not compared.
     */
    static Ticket parse(String token) {

        byte[] data = Base64.decode(token, Base64.URL_SAFE);
        data = swapBytePositions(data);
        if (data == null) {
            return null;
        }

        TicketRecord record = new TicketRecord(data);
        ProductId item = record.getItemId();
        if (item == null) {
            return null;
        }

        // Both hashes are compared as hex strings, so the byte form and the hex form must use the
        // same case from HashUtils.
        String actual = HashUtils.bytesToHex(record.getSha1Hash());
        short expirationDay = record.getExpirationDay();
        String expected = HashUtils.sha1Hex(buildChecksumSeed(item, expirationDay));

        if (!actual.equals(expected)) {
            return null;
        }

        return new Ticket(item, expirationDay);
    }

    /**
     * A null item or one that was never registered gives false; the other is* checks behave the
     * same way.
     */
    static boolean isAndroid(ProductId item) {

        TicketDefinition type = null;
        if (item != null) {
            type = typesByItem.get(item);
        }

        return (type != null && type.android);
    }

    static boolean isElite(ProductId item) {

        TicketDefinition type = null;
        if (item != null) {
            type = typesByItem.get(item);
        }

        return (type != null && type.elite);
    }

    static boolean isPro(ProductId item) {

        TicketDefinition type = null;
        if (item != null) {
            type = typesByItem.get(item);
        }

        return (type != null && type.pro);
    }

    static boolean isRflkt(ProductId item) {

        TicketDefinition type = null;
        if (item != null) {
            type = typesByItem.get(item);
        }

        return (type != null && type.rflkt);
    }

    static boolean isVoice(ProductId item) {

        TicketDefinition type = null;
        if (item != null) {
            type = typesByItem.get(item);
        }

        return (type != null && type.voice);
    }

    /**
     * Falls back to "unknown" for a null or unregistered item.
     */
    private static String getLabel(ProductId item) {

        TicketDefinition type = null;
        if (item != null) {
            type = typesByItem.get(item);
        }

        return (type != null ? type.label : "unknown");
    }

    /**
     * Falls back to None, which makes the expiry helpers return null.
     */
    static Duration getDuration(ProductId item) {

        TicketDefinition type = null;
        if (item != null) {
            type = typesByItem.get(item);
        }

        return (type != null ? type.duration : Duration.None);
    }

    ProductId getItem() { return this.item;
    }

    private TimePoint getExpiration() {
        return (this.days == 0 ? (TimePoint)null : daysToDate(this.days));
    }

    /**
     * Moves the date forward by one period through Calendar, so months and years follow the
     * calendar and not a fixed day count; adding a month to 31 January gives the last day of
     * February. None gives null.
     */
    static TimePoint advanceExpiry(TimePoint date, TicketDefinition.Duration duration) {

        Calendar c = AppUtils.newCalendar();
        c.setTime(date);

        TimePoint newDate = null;

        switch (duration) {
            case OneDay:
                c.add(DAY_OF_YEAR, 1);
                newDate = new TimePoint(c.getTime());
                break;
            case OneWeek:
                c.add(WEEK_OF_YEAR, 1);
                newDate = new TimePoint(c.getTime());
                break;
            case OneMonth:
                c.add(MONTH, 1);
                newDate = new TimePoint(c.getTime());
                break;
            case TwoMonths:
                c.add(MONTH, 2);
                newDate = new TimePoint(c.getTime());
                break;
            case ThreeMonths:
                c.add(MONTH, 3);
                newDate = new TimePoint(c.getTime());
                break;
            case SixMonths:
                c.add(MONTH, 6);
                newDate = new TimePoint(c.getTime());
                break;
            case OneYear:
                c.add(YEAR, 1);
                newDate = new TimePoint(c.getTime());
                break;
            case TwoYears:
                c.add(YEAR, 2);
                newDate = new TimePoint(c.getTime());
                break;
            default:
                newDate = null;
                break;
        }

        return newDate;
    }

    /**
     * Mirror of advanceExpiry. Moving an expiry back one period gives the date on which that
     * period began.
     */
    private static TimePoint rewindExpiry(TimePoint date, TicketDefinition.Duration duration) {

        Calendar c = AppUtils.newCalendar();
        c.setTime(date);

        TimePoint newDate = null;

        switch (duration) {
            case OneDay:
                c.add(DAY_OF_YEAR, -1);
                newDate = new TimePoint(c.getTime());
                break;
            case OneWeek:
                c.add(WEEK_OF_YEAR, -1);
                newDate = new TimePoint(c.getTime());
                break;
            case OneMonth:
                c.add(MONTH, -1);
                newDate = new TimePoint(c.getTime());
                break;
            case TwoMonths:
                c.add(MONTH, -2);
                newDate = new TimePoint(c.getTime());
                break;
            case ThreeMonths:
                c.add(MONTH, -3);
                newDate = new TimePoint(c.getTime());
                break;
            case SixMonths:
                c.add(MONTH, -6);
                newDate = new TimePoint(c.getTime());
                break;
            case OneYear:
                c.add(YEAR, -1);
                newDate = new TimePoint(c.getTime());
                break;
            case TwoYears:
                c.add(YEAR, -2);
                newDate = new TimePoint(c.getTime());
                break;
            default:
                newDate = null;
                break;
        }

        return newDate;
    }

    /**
     * Despite its name, returns the day number on which the ticket's current period began: a
     * OneDay ticket with days 19000 gives 18999. It returns 0 when the ticket has no expiry or no
     * period, and the boxed Short supports compareTo in the summary sort.
     */
    private Short getDaysLeft() {

        if (this.days == 0) {
            return 0;
        }

        Duration duration = Ticket.getDuration(this.item);

        TimePoint ticketUsedDate = rewindExpiry(this.getExpiration(), duration);
        if (ticketUsedDate == null) {
            return 0;
        }

        short daysFromOrigin = dateToDays(ticketUsedDate);

        return daysFromOrigin;
    }

    /**
     * Builds the label, then either the expiry date with the seconds left to one decimal (plus
     * "expired" once negative) or "no expiration" for zero or negative days.
     */
    @Override
    public String toString() {

        String label = getLabel(this.item);

        String text = "";
        if (AppUtils.length(label) > 0) {
            text = AppUtils.join("", ", ", label);
        }

        if (this.days > 0) {
            TimePoint expiry = this.getExpiration();
            if (expiry != null) {
                String withDate = AppUtils.join(text, ", ", AppUtils.formatDate(expiry, false));
                double remaining = expiry.secondsFromNow();
                text = AppUtils.appendFormat(withDate, ", ", "%.1f", remaining);
                if (remaining < 0.0) {
                    text = AppUtils.join(text, ", ", "expired");
                }
            }
        } else {
            text = AppUtils.join(text, ", ", "no expiration");
        }

        return text;
    }

    /**
     * Expects loadTickets to have run, since it scans the static list.
     */
    boolean isDuplicate() {
        return containsTicket(tickets);
    }

    static boolean isLimited() {
        return false;
    }

    static boolean isRestricted() {
        return false;
    }

    static boolean isNotSupported() {
        return false;
    }

    /**
     * True only once the current time is more than two days past expiry: an expiry at the start of
     * day 19000 gives true from the start of day 19002. A ticket without expiry never does.
     */
    boolean isExpiringSoon() {

        TimePoint expiry = this.getExpiration();
        if (expiry == null) {
            return false;
        }

        TimePoint expiryPlus2 = expiry.plusSeconds(2.0 * 24 * 60 * 60);

        if (expiryPlus2.compareTo(TimePoint.now()) < 0) {
            return true;
        }

        return false;
    }

    /**
     * Expects a loaded list. Saving happens before the upgrade time is recorded, and a duplicate
     * changes nothing.
     */
    static TicketResult addTicket(Ticket ticket) {

        if (ticket.isDuplicate()) {
            return TicketResult.TicketDuplicate;
        }

        tickets.add(ticket);
        saveTickets();

        ensureUpgradeTime(ticket.item);

        return TicketResult.TicketAdded;
    }

    /**
     * Turns an android store expiry into a day number and keeps it on the single EliteAndroid
     * ticket, whatever android product was passed. It adds that ticket if missing and only ever
     * moves its day later; otherwise it returns TicketOlder.
     */
    static TicketResult applyTicket(ProductId item, TimePoint expirationUtc, int expirationAgoDays) {

        if (!isAndroid(item) || tickets == null) {
            return TicketResult.TicketNotUpdatable;
        }

        TimePoint nowUtc = TimePoint.now();

        TimePoint minExpirationUtc = null;

        // With expirationAgoDays of 3 and an expiration at day X, the cutoff is X+5 and the
        // candidate is X+12; that candidate is used only while X+5 is still after now.
        if (expirationAgoDays > 0) {

            // cutoff: the given expiration plus the elapsed days and two more;
            // while that cutoff is still ahead, the ticket runs seven days past it

            Calendar c = AppUtils.newCalendar();
            c.setTime(expirationUtc);
            c.add(DAY_OF_YEAR, expirationAgoDays + 2);

            TimePoint oldExpirationCutoffDate = new TimePoint(c.getTime());

            c.add(DAY_OF_YEAR, 7);
            minExpirationUtc = new TimePoint(c.getTime());

            // A cutoff at or before now discards the candidate, so the period loop below decides
            // instead.
            if (oldExpirationCutoffDate.compareInstant(nowUtc) <= 0) {
                minExpirationUtc = null;
            }
        }

        if (minExpirationUtc == null) {

            // The do-while always advances at least once. A OneMonth expiry of 10 January with now
            // on 20 March steps to 10 February, 10 March and then 10 April. Every android product
            // has a period, so advanceExpiry does not return null here.
            do {
                expirationUtc = advanceExpiry(expirationUtc, Ticket.getDuration(item));
            }
            while (expirationUtc.compareInstant(nowUtc) <= 0);

            minExpirationUtc = expirationUtc;
        }

        // Flooring to a whole day lets the value be compared directly with the stored days.
        short minExpirationDay = dateToDays(minExpirationUtc);

        ProductId androidItem = ProductId.EliteAndroid;

        Ticket androidTicket = null;

        // Takes the first EliteAndroid ticket in the list; any later one is left untouched.
        for (Ticket ticket : tickets) {
            if (ticket.item == androidItem) {
                androidTicket = ticket;
                break;
            }
        }

        if (androidTicket == null) {

            Ticket ticket = new Ticket(androidItem, minExpirationDay);

            tickets.add(ticket);
            saveTickets();

            ensureUpgradeTime(androidItem);

            return TicketResult.TicketAdded;

        } else if (minExpirationDay > androidTicket.days) {

            androidTicket.days = minExpirationDay;
            saveTickets();

            return TicketResult.TicketUpdated;

        } else {

            return TicketResult.TicketOlder;
        }
    }

    /**
     * Counts only elite tickets. Any elite ticket without a positive day sets both flags and
     * stops, which means unlimited use with totalDays 0. With no elite tickets hasActive stays
     * false. The result ignores the current time, so the cache stays valid until the list changes.
     */
    private static TicketSummary getTicketSummary() {

        if (cachedStatus != null) {
            return cachedStatus;
        }

        short totalDays = 0;
        boolean hasActiveTicket = false;
        boolean hasExpiredTicket = false;

        ArrayList<Ticket> elites = new ArrayList<Ticket>();

        if (tickets != null) {
            for (Ticket ticket : tickets) {
                if (!isElite(ticket.item)) {
                    continue;
                }
                // a ticket without days has no expiration
                if (ticket.days <= 0) {
                    hasActiveTicket = true;
                    hasExpiredTicket = true;
                    break;
                }

                hasActiveTicket = true;
                elites.add(ticket);
            }
        }

        if (!hasExpiredTicket && hasActiveTicket) {

            // Sorts by the day each ticket's current period began, earliest first, so the chain
            // below walks purchases in order.
            Collections.sort(elites, new Comparator<Ticket>() {
                @Override
                public int compare(Ticket left, Ticket right) {
                    return left.getDaysLeft().compareTo(right.getDaysLeft());
                }
            });

            // chain the active tickets: one that starts before the running
            // expiry extends it by its own length, otherwise its expiry is taken

            short lastExpiry = 0;
            // A starts 19000 and ends 19030; B starts 19020 and ends 19040. B starts before 19030,
            // so its 20 days are added, giving 19050. A later C starting at 19060 would simply
            // replace the running value with its own end day.
            for (Ticket ticket : elites) {
                if (lastExpiry > 0) {
                    if (ticket.getDaysLeft() < lastExpiry) {
                        lastExpiry += ticket.days - ticket.getDaysLeft();
                    } else {
                        lastExpiry = ticket.days;
                    }
                } else {
                    lastExpiry = ticket.days;
                }
            }

            totalDays = lastExpiry;
        }

        TicketSummary summary = new TicketSummary();
        summary.hasActive = hasActiveTicket;
        summary.hasExpired = hasExpiredTicket;
        summary.totalDays = totalDays;

        return (cachedStatus = summary);
    }

    /**
     * Converts the summary into a status. An unlimited ticket is always valid. Otherwise the
     * status stays valid for two days after totalDays: with 19050 it is valid through day 19052
     * and invalid from 19053.
     */
    static TicketStatus getStatus() {

        TicketSummary summary = getTicketSummary();

        short totalDays = summary.totalDays;

        TicketStatus status = new TicketStatus();
        status.days = totalDays;
        // Null whenever totalDays is 0, which covers both no active ticket and an unlimited one.
        status.expiration = (totalDays > 0 ? daysToDate(totalDays) : null);

        boolean isValid = true;
        if (!summary.hasActive) {
            isValid = false;
        }
        else if (!summary.hasExpired && totalDays + 2 < dateToDays(TimePoint.now())) {
            isValid = false;
        }

        status.valid = isValid;

        return status;
    }

    /**
     * With tickets loaded this is the negation of canUseNow, since isRestricted always returns
     * false; without them it asks PaidUserDefaults.isFree.
     */
    static boolean isUsable() {

        if (tickets == null) {
            return PaidUserDefaults.isFree();
        } else {
            return !Ticket.canUseNow() && !Ticket.isRestricted();
        }
    }

    /**
     * Uses the computed status once the list is loaded, and the stored elite flag in
     * PaidUserDefaults before that.
     */
    static boolean canUseNow() {

        return (tickets != null ? Ticket.getStatus().isValid() : PaidUserDefaults.hasElite());
    }

    /**
     * Result of getStatus; its fields are set only there.
     */
    static final class TicketStatus {

        private boolean valid;
        private short days;
        private TimePoint expiration;

        TicketStatus() { }

        TimePoint getExpiration() { return this.expiration; }
        boolean isValid() { return this.valid; }
    }

    /**
     * Cached counting result that getTicketSummary produces and getStatus reads.
     */
    private static final class TicketSummary {

        private boolean hasActive;
        private boolean hasExpired;
        private short totalDays;
    }

    /**
     * Token layout: two shorts, an 8-byte instance id and the 20-byte SHA-1. With two-byte shorts
     * that is 32 bytes, the length swapBytePositions requires.
     */
    private static final class TicketRecord extends RecordBase {

        private static final FieldLayout schema;

        static {

            schema = new FieldLayout();
            schema.addShort("ticketItemID");
            schema.addShort("expirationDay");
            schema.addField("appInstanceID", 8);
            schema.addField("sha1Hash", 20);
        }

        TicketRecord() {
            super(schema);
        }

        TicketRecord(byte[] data) {
            super(schema, data);
        }

        /**
         * A missing day reads as 0, meaning no expiration.
         */
        short getExpirationDay() {
            Short value = this.getShort("expirationDay");
            return (value != null ? value : 0);
        }

        byte[] getSha1Hash() {
            return this.getBytes("sha1Hash");
        }

        /**
         * Gives null when the code field is absent, which parse treats as an invalid token.
         */
        ProductId getItemId() {

            Short value = this.getShort("ticketItemID");
            return (value != null ? ProductId.fromCode(value) : null);
        }

        void setExpirationDay(short expirationDay) {
            this.putShort("expirationDay", expirationDay);
        }

        void setSha1Hash(byte[] sha1Hash) {
            this.putBytes("sha1Hash", sha1Hash);
        }

        void setItemId(ProductId itemId) {
            this.putShort("ticketItemID", (short)itemId.getCode());
        }

        void setAppInstanceId(byte[] appInstanceId) {
            this.putBytes("appInstanceID", appInstanceId);
        }
    }

    /**
     * Layout of only the code and day used by toKey, with no instance id or hash.
     */
    private static final class TicketKeyRecord extends RecordBase {

        private static final FieldLayout schema;

        static {

            schema = new FieldLayout();
            schema.addShort("ticketItemID");
            schema.addShort("expirationDay");
        }

        TicketKeyRecord() {
            super(schema);
        }

        void setExpirationDay(short expirationDay) {
            this.putShort("expirationDay", expirationDay);
        }

        void setItemId(ProductId itemId) {
            this.putShort("ticketItemID", (short)itemId.getCode());
        }
    }
}
