/*
 * Lists purchasable products, each with a fixed numeric code, and maps a code back to its
 * constant. The static block runs once, when the enum is first used, and fills a SparseArray from
 * every constant; fromCode reads from that map, and getCode goes the other way. Codes fall in
 * separate ranges: 0, 100–146, 180–184, 190–195, 200–229 and 300–329. fromCode finds nothing for
 * codes in the gaps.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Purchasable product IDs.
 */
enum ProductId {
    /**
     * Code 0 is a real entry, so fromCode(0) returns None rather than null.
     */
    None(0),
    Pro(100),
    Rflkt(101),
    EliteFromFree(102),
    EliteFromPro(103),
    EliteFromElite(104),
    EliteMonth(105),
    EliteTwoYear(106),
    EliteFromPro2(107),
    EliteFromPro3(108),
    EliteFromFree2(109),
    EliteTwoMonth(110),
    EliteThreeMonth(111),
    EliteAndroid(112),
    EliteAndroidDay(113),
    EliteiOS(114),
    EliteGroup1Years1(115),
    EliteGroup2Years1(116),
    EliteGroup3Years1(117),
    EliteGroup3Months1(118),
    EliteGroup4Years1(119),
    EliteGroup4Months1(120),
    EliteGroup5Years1(121),
    EliteGroup5Months1(122),
    EliteGroup6Years1(123),
    EliteGroup6Months1(124),
    EliteGroup7Years1(125),
    EliteGroup7Months1(126),
    EliteGroup8Years1(127),
    EliteGroup8Months1(128),
    EliteGroup9Years1(129),
    EliteGroup9Months1(130),
    EliteGroup10Years1(131),
    EliteGroup11Years1(132),
    EliteGroup12Years1(133),
    EliteGroup13Years1(134),
    EliteGroup14Months1(135),
    EliteGroup15Months1(136),
    EliteGroup16Months1(137),
    EliteGroup17Months1(138),
    EliteGroup18Years1(139),
    EliteGroup19Years1(140),
    EliteGroup19Months1(141),
    EliteGroup20Years1(142),
    EliteGroup21Years1(143),
    EliteAndroidTrial(144),
    EliteGroup22Years1(145),
    EliteGroup23Years1(146),
    /**
     * Codes jump from 146 to 180 here, so nothing maps to 147 through 179.
     */
    EliteTestAndroidWeeks1Minutes5(180),
    EliteTestAndroidMonths1Minutes5(181),
    EliteTestAndroidMonths3Minutes10(182),
    EliteTestAndroidMonths6Minutes15(183),
    EliteTestAndroidYears1Minutes30(184),
    EliteTestGroup1Weeks1Minutes3(190),
    EliteTestGroup1Months1Minutes5(191),
    EliteTestGroup1Months2Minutes10(192),
    EliteTestGroup1Months3Minutes15(193),
    EliteTestGroup1Months6Minutes30(194),
    EliteTestGroup1Years1Hours1(195),
    /**
     * Codes 200–229 list the voice names in one fixed order.
     */
    VoiceBritishElizabeth(200),
    VoiceBritishGraham(201),
    VoiceBritishLucy(202),
    VoiceArabicEnglishNizar(203),
    VoiceBritishPeter(204),
    VoiceBritishRachel(205),
    VoiceCanadianFrenchLouise(206),
    VoiceFrenchAlice(207),
    VoiceFrenchAntoine(208),
    VoiceFrenchBruno(209),
    VoiceFrenchClaire(210),
    VoiceFrenchJulie(211),
    VoiceFrenchMargaux(212),
    VoiceGermanJulia(213),
    VoiceGermanKlaus(214),
    VoiceGermanSarah(215),
    VoiceGermanAndreas(216),
    VoiceIndianEnglishDeepa(217),
    VoiceItalianChiara(218),
    VoiceItalianVittorio(219),
    VoiceItalianFabiana(220),
    VoiceAustralianEnglishTyler(221),
    VoiceUSEnglishHeather(222),
    VoiceUSEnglishLaura(223),
    VoiceUSEnglishRyan(224),
    VoiceUSEnglishTracy(225),
    VoiceUSEnglishMicah(226),
    VoiceUSEnglishSaul(227),
    VoiceUSEnglishWill(228),
    VoiceJapaneseSakura(229),
    /**
     * Each FreeVoice constant is exactly 100 above the Voice constant with the same suffix, for
     * example 300 against 200 and 329 against 229.
     */
    FreeVoiceBritishElizabeth(300),
    FreeVoiceBritishGraham(301),
    FreeVoiceBritishLucy(302),
    FreeVoiceArabicEnglishNizar(303),
    FreeVoiceBritishPeter(304),
    FreeVoiceBritishRachel(305),
    FreeVoiceCanadianFrenchLouise(306),
    FreeVoiceFrenchAlice(307),
    FreeVoiceFrenchAntoine(308),
    FreeVoiceFrenchBruno(309),
    FreeVoiceFrenchClaire(310),
    FreeVoiceFrenchJulie(311),
    FreeVoiceFrenchMargaux(312),
    FreeVoiceGermanJulia(313),
    FreeVoiceGermanKlaus(314),
    FreeVoiceGermanSarah(315),
    FreeVoiceGermanAndreas(316),
    FreeVoiceIndianEnglishDeepa(317),
    FreeVoiceItalianChiara(318),
    FreeVoiceItalianVittorio(319),
    FreeVoiceItalianFabiana(320),
    FreeVoiceAustralianEnglishTyler(321),
    FreeVoiceUSEnglishHeather(322),
    FreeVoiceUSEnglishLaura(323),
    FreeVoiceUSEnglishRyan(324),
    FreeVoiceUSEnglishTracy(325),
    FreeVoiceUSEnglishMicah(326),
    FreeVoiceUSEnglishSaul(327),
    FreeVoiceUSEnglishWill(328),
    FreeVoiceJapaneseSakura(329);

    /**
     * Gets the {@link ProductId} associated with a numeric product ID.
     *
     * @param value
     *            The numeric code.
     * @return The enumeration value.
     */
    static ProductId fromCode(int value) {
        // An unmapped code such as 150 returns null, because SparseArray.get returns null when a
        // key is absent, so callers must check for it.
        return byCode.get(value);
    }

    /**
     * Maps codes back to values.
     */
    private final static SparseArray<ProductId> byCode = new SparseArray<>();

    /**
     * Adds a product ID to the code map.
     */
    static {
        // Enum constants are built before static fields are initialized, so the map is filled here
        // rather than in the constructor, where byCode would still be null.
        for (ProductId productId : EnumSet.allOf(ProductId.class)) {
            // If two constants ever shared a code, the one declared first would keep it; the codes
            // shown are all distinct.
            if (byCode.get(productId.getCode()) == null) {
                byCode.put(productId.getCode(), productId);
            }
        }
    }

    /**
     * A unique code used to reference the value.
     */
    private final int code;

    /**
     * Instantiate with a unique code.
     *
     * @param code
     *            The code.
     */
    ProductId(int code) {
        this.code = code;
    }

    /**
     * Gets the numeric code associated with the value.
     *
     * @return The numeric code.
     */
    int getCode() {
        // Returns the value passed to the constructor, and because codes are unique,
        // fromCode(p.getCode()) returns p for every constant.
        return code;
    }
}
