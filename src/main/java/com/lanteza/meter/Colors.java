/*
 * Defines the app's palette as packed Android ARGB ints, each built once during class
 * initialization. Each color is given as 0..1 channel fractions, and rgba clamps them, scales them
 * to 0..255 and packs them with Color.argb. Callers either read the fields directly or go through
 * themeColor, activityColor and activityDarkColor, which map enum values onto fields declared
 * here. Several fields hold the same int as others, for example systemRedMusic and systemPink, or
 * grayColor, gray50b, gray50c and gray50d, so comparing colors by value cannot tell those names
 * apart.
 */
package com.lanteza.meter;

import android.graphics.Color;

/**
 * Holds only static fields and static methods. Every color comes from a method call rather than a
 * literal, so none of these fields is a compile-time constant, and none can be used as a switch
 * case label or an annotation value.
 */
final class Colors {
    // =========================================================================
    // Basic colors
    static final int clearColor = rgba(0.0, 0.0, 0.0, 0.0);
    /**
     * Opaque black packs to 0xFF000000. clearColor and clearAlt both pack to 0, which is the same
     * value themeColor returns for an unmapped case.
     */
    static final int blackColor = rgba(0.0, 0.0, 0.0, 1.0);
    static final int blueColor = rgba(0.0, 0.0, 1.0, 1.0);
    /**
     * The fractions 0.6, 0.4 and 0.2 scale to 153, 102 and 51 after rounding.
     */
    static final int brownColor = rgba(0.6, 0.4, 0.2, 1.0);
    static final int cyanColor = rgba(0.0, 1.0, 1.0, 1.0);
    /**
     * One third of 255 is 85, so this gray is 85,85,85. The two thirds used in lightGrayColor give
     * 170.
     */
    static final int darkGrayColor = rgba(1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0, 1.0);
    /**
     * 0.5 × 255 is 127.5, which Math.round takes up to 128. This is therefore the same int as
     * gray128, gray50p, gray50b, gray50c and gray50d.
     */
    static final int grayColor = rgba(0.5, 0.5, 0.5, 1.0);
    static final int greenColor = rgba(0.0, 1.0, 0.0, 1.0);
    static final int lightGrayColor = rgba(2.0 / 3.0, 2.0 / 3.0, 2.0 / 3.0, 1.0);
    static final int magentaColor = rgba(1.0, 0.0, 1.0, 1.0);
    /**
     * The 0.5 green channel rounds to 128, giving 255,128,0.
     */
    static final int orangeColor = rgba(1.0, 0.5, 0.0, 1.0);
    static final int purpleColor = rgba(0.5, 0.0, 0.5, 1.0);
    static final int redColor = rgba(1.0, 0.0, 0.0, 1.0);
    static final int whiteColor = rgba(1.0, 1.0, 1.0, 1.0);
    static final int yellowColor = rgba(1.0, 1.0, 0.0, 1.0);

    // =========================================================================
    static final int goldColor = rgba(0.9372549019607843, 0.7372549019607844, 0.12549019607843137, 1.0);

    // =========================================================================
    // System colors
    static final int systemGray = rgba(0.5568627450980392, 0.5568627450980392, 0.5764705882352941, 1.0);  // RGB 142,142,147
    /**
     * Each fraction is the trailing RGB byte divided by 255. rgba multiplies it back and rounds,
     * so 45/255 returns exactly 45.
     */
    static final int systemPink = rgba(1.0, 0.17647058823529413, 0.3333333333333333, 1.0);  // RGB 255,45,85
    static final int systemRed = rgba(1.0, 0.23137254901960785, 0.18823529411764706, 1.0);  // RGB 255,59,48
    /**
     * Has the same channels as systemPink, so both fields hold one int.
     */
    static final int systemRedMusic = rgba(1.0, 0.17647058823529413, 0.3333333333333333, 1.0);  // RGB 255,45,85
    static final int systemOrange = rgba(1.0, 0.5843137254901961, 0.0, 1.0);  // RGB 255,149,0
    static final int systemYellow = rgba(1.0, 0.8, 0.0, 1.0);  // RGB 255,204,0
    static final int systemGreen = rgba(0.2980392156862745, 0.8509803921568627, 0.39215686274509803, 1.0);  // RGB 76,217,100
    static final int systemBlue = rgba(0.0, 0.47843137254901963, 1.0, 1.0);  // RGB 0,122,255
    static final int systemBlue220 = rgba(0.20392156862745098, 0.6666666666666666, 0.8627450980392157, 1.0);  // RGB 52,170,220
    static final int systemBlue250 = rgba(0.35294117647058826, 0.7843137254901961, 0.9803921568627451, 1.0);  // RGB 90,200,250
    static final int systemPurple = rgba(0.34509803921568627, 0.33725490196078434, 0.8392156862745098, 1.0);  // RGB 88,86,214

    // =========================================================================
    static final int materialRed = rgba(0.9568627450980393, 0.2627450980392157, 0.21176470588235294, 1.0);  // RGB 244,67,54
    /**
     * Each channel rounds back to the listed byte; for example 0.5882352941176471 × 255 gives 150.
     */
    static final int materialBlue = rgba(0.12941176470588237, 0.5882352941176471, 0.9529411764705882, 1.0);  // RGB 33,150,243
    static final int materialGreen = rgba(0.2980392156862745, 0.6862745098039216, 0.3137254901960784, 1.0);  // RGB 76,175,80

    // =========================================================================
    // Grayscale colors (0-255 normalized to 0-1)
    static final int gray62 = rgba(0.6196078431372549, 0.6196078431372549, 0.6196078431372549, 1.0);      // 158/255
    /**
     * From here on, the number in each gray's name is the channel byte it packs (gray20 is
     * 20,20,20). gray62 above is different: its channels are 158.
     */
    static final int gray20 = rgba(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1.0);       // 20/255
    static final int gray46 = rgba(0.1803921568627451, 0.1803921568627451, 0.1803921568627451, 1.0);      // 46/255
    static final int gray67 = rgba(0.2627450980392157, 0.2627450980392157, 0.2627450980392157, 1.0);      // 67/255

    // Numeric grays
    static final int gray1 = rgba(0.00392156862745098, 0.00392156862745098, 0.00392156862745098, 1.0);    // 1/255
    /**
     * Each field adds 1/255, so consecutive fields differ by one in every channel byte up to
     * gray16. The list then climbs in steps of 16 to gray240.
     */
    static final int gray2 = rgba(0.00784313725490196, 0.00784313725490196, 0.00784313725490196, 1.0);    // 2/255
    static final int gray3 = rgba(0.011764705882352941, 0.011764705882352941, 0.011764705882352941, 1.0);  // 3/255
    static final int gray4 = rgba(0.01568627450980392, 0.01568627450980392, 0.01568627450980392, 1.0);   // 4/255
    static final int gray5 = rgba(0.0196078431372549, 0.0196078431372549, 0.0196078431372549, 1.0);     // 5/255
    static final int gray6 = rgba(0.023529411764705882, 0.023529411764705882, 0.023529411764705882, 1.0); // 6/255
    static final int gray7 = rgba(0.027450980392156862, 0.027450980392156862, 0.027450980392156862, 1.0); // 7/255
    static final int gray8 = rgba(0.03137254901960784, 0.03137254901960784, 0.03137254901960784, 1.0);   // 8/255
    static final int gray9 = rgba(0.03529411764705882, 0.03529411764705882, 0.03529411764705882, 1.0);   // 9/255
    static final int gray10 = rgba(0.0392156862745098, 0.0392156862745098, 0.0392156862745098, 1.0);     // 10/255
    static final int gray11 = rgba(0.043137254901960784, 0.043137254901960784, 0.043137254901960784, 1.0); // 11/255
    static final int gray12 = rgba(0.047058823529411764, 0.047058823529411764, 0.047058823529411764, 1.0); // 12/255
    static final int gray13 = rgba(0.050980392156862744, 0.050980392156862744, 0.050980392156862744, 1.0); // 13/255
    static final int gray14 = rgba(0.054901960784313725, 0.054901960784313725, 0.054901960784313725, 1.0); // 14/255
    static final int gray15 = rgba(0.058823529411764705, 0.058823529411764705, 0.058823529411764705, 1.0); // 15/255
    static final int gray16 = rgba(0.06274509803921569, 0.06274509803921569, 0.06274509803921569, 1.0);  // 16/255
    static final int gray32 = rgba(0.12549019607843137, 0.12549019607843137, 0.12549019607843137, 1.0);  // 32/255
    static final int gray48 = rgba(0.18823529411764706, 0.18823529411764706, 0.18823529411764706, 1.0);  // 48/255
    static final int gray64 = rgba(0.25098039215686274, 0.25098039215686274, 0.25098039215686274, 1.0);  // 64/255
    static final int gray80 = rgba(0.3137254901960784, 0.3137254901960784, 0.3137254901960784, 1.0);     // 80/255
    static final int gray96 = rgba(0.3764705882352941, 0.3764705882352941, 0.3764705882352941, 1.0);     // 96/255
    static final int gray112 = rgba(0.4392156862745098, 0.4392156862745098, 0.4392156862745098, 1.0);   // 112/255
    static final int gray128 = rgba(0.5019607843137255, 0.5019607843137255, 0.5019607843137255, 1.0);   // 128/255
    static final int gray144 = rgba(0.5647058823529412, 0.5647058823529412, 0.5647058823529412, 1.0);   // 144/255
    static final int gray160 = rgba(0.6274509803921569, 0.6274509803921569, 0.6274509803921569, 1.0);   // 160/255
    static final int gray176 = rgba(0.6901960784313725, 0.6901960784313725, 0.6901960784313725, 1.0);   // 176/255
    static final int gray192 = rgba(0.7529411764705882, 0.7529411764705882, 0.7529411764705882, 1.0);   // 192/255
    static final int gray208 = rgba(0.8156862745098039, 0.8156862745098039, 0.8156862745098039, 1.0);   // 208/255
    static final int gray224 = rgba(0.8784313725490196, 0.8784313725490196, 0.8784313725490196, 1.0);   // 224/255
    static final int gray240 = rgba(0.9411764705882353, 0.9411764705882353, 0.9411764705882353, 1.0);   // 240/255
    /**
     * From gray240 to gray254 the step is one byte per field again.
     */
    static final int gray241 = rgba(0.9450980392156862, 0.9450980392156862, 0.9450980392156862, 1.0);   // 241/255
    static final int gray242 = rgba(0.9490196078431372, 0.9490196078431372, 0.9490196078431372, 1.0);   // 242/255
    static final int gray243 = rgba(0.9529411764705882, 0.9529411764705882, 0.9529411764705882, 1.0);   // 243/255
    static final int gray244 = rgba(0.9568627450980393, 0.9568627450980393, 0.9568627450980393, 1.0);   // 244/255
    static final int gray245 = rgba(0.9607843137254902, 0.9607843137254902, 0.9607843137254902, 1.0);   // 245/255
    static final int gray246 = rgba(0.9647058823529412, 0.9647058823529412, 0.9647058823529412, 1.0);   // 246/255
    static final int gray247 = rgba(0.9686274509803922, 0.9686274509803922, 0.9686274509803922, 1.0);   // 247/255
    static final int gray248 = rgba(0.9725490196078431, 0.9725490196078431, 0.9725490196078431, 1.0);   // 248/255
    static final int gray249 = rgba(0.9764705882352941, 0.9764705882352941, 0.9764705882352941, 1.0);   // 249/255
    static final int gray250 = rgba(0.9803921568627451, 0.9803921568627451, 0.9803921568627451, 1.0);   // 250/255
    static final int gray251 = rgba(0.984313725490196, 0.984313725490196, 0.984313725490196, 1.0);     // 251/255
    static final int gray252 = rgba(0.9882352941176471, 0.9882352941176471, 0.9882352941176471, 1.0);   // 252/255
    static final int gray253 = rgba(0.9921568627450981, 0.9921568627450981, 0.9921568627450981, 1.0);   // 253/255
    static final int gray254 = rgba(0.996078431372549, 0.996078431372549, 0.996078431372549, 1.0);     // 254/255

    // Percentage grays
    static final int gray10p = rgba(0.1, 0.1, 0.1, 1.0);     // 10%
    /**
     * Percentage grays scale the fraction directly, so 20% becomes 51,51,51 and 40% becomes
     * 102,102,102.
     */
    static final int gray20p = rgba(0.2, 0.2, 0.2, 1.0);     // 20%
    static final int gray30p = rgba(0.3, 0.3, 0.3, 1.0);     // 30%
    static final int gray40p = rgba(0.4, 0.4, 0.4, 1.0);     // 40%
    static final int gray50p = rgba(0.5, 0.5, 0.5, 1.0);     // 50%
    static final int gray60p = rgba(0.6, 0.6, 0.6, 1.0);     // 60%
    static final int gray70p = rgba(0.7, 0.7, 0.7, 1.0);     // 70%
    static final int gray80p = rgba(0.8, 0.8, 0.8, 1.0);     // 80%
    static final int gray90p = rgba(0.9, 0.9, 0.9, 1.0);     // 90%

    // =========================================================================
    // Slate/Navy Gray Colors (RGB normalized to 0-1)
    static final int slateGray = rgba(0.44313725490196076, 0.47058823529411764, 0.5058823529411764, 1.0);  // 113,120,129

    /**
     * The channels scale back to 85,101,149. defaultNavy reads this field.
     */
    static final int navyGray = rgba(0.3333333333333333, 0.396078431372549, 0.5843137254901961, 1.0);    // 85,101,149

    // =========================================================================
    // Transparent/Translucent Colors
    static final int cyanTranslucent75 = rgba(0.0, 0.47843137254901963, 1.0, 0.75);     // SystemBlue 75%
    /**
     * Alpha is given as a fraction like the channels, so 0.5 in magentaHalf packs to 128 and 0.75
     * in cyanTranslucent75 packs to 191.
     */
    static final int magentaDark70 = rgba(0.6666666666666666, 0.10588235294117647, 0.5529411764705883, 0.70);  // RGB 170,27,141
    /**
     * Has the same channels as blueColor and activityRun5K, so all three hold one int.
     */
    static final int pureBlue = rgba(0.0, 0.0, 1.0, 1.0);
    static final int magentaHalf = rgba(0.6666666666666666, 0.10588235294117647, 0.5529411764705883, 0.5);   // RGB 170,27,141

    // =========================================================================
    static final int cyanTranslucent75b = rgba(0.0, 0.47843137254901963, 1.0, 0.75);  // 0,122,255 alpha 191

    /**
     * magentaHalf2 and magentaHalf3 repeat magentaHalf exactly, and cyanTranslucent75b repeats
     * cyanTranslucent75, so each of these pairs packs to a single int.
     */
    static final int magentaHalf2 = rgba(0.6666666666666666, 0.10588235294117647, 0.5529411764705883, 0.5);  // 170,27,141

    static final int magentaHalf3 = rgba(0.6666666666666666, 0.10588235294117647, 0.5529411764705883, 0.5);  // 170,27,141

    /**
     * 160/255 rounds back to 160, so despite its name this is the same int as gray160.
     */
    static final int gray63 = rgba(160.0 / 255.0, 160.0 / 255.0, 160.0 / 255.0, 1.0);

    /**
     * Has the same channels as appBlueOnBlack: 164,234,255.
     */
    static final int iceBlue = rgba(164.0 / 255.0, 234.0 / 255.0, 1.0, 1.0);

    /**
     * Full red and green with blue at 200 give a pale yellow.
     */
    static final int ivory = rgba(1.0, 1.0, 200.0 / 255.0, 1.0);

    static final int slate2 = rgba(0.37254901960784315, 0.4117647058823529, 0.49411764705882355, 1.0);

    static final int steel = rgba(0.3176470588235294, 0.4, 0.5686274509803921, 1.0);

    /**
     * Same int as whiteColor. whiteOpaque2 and whiteAlt below are also opaque white and pack to
     * the same value.
     */
    static final int whiteOpaque = rgba(1.0, 1.0, 1.0, 1.0);

    static final int gray50b = rgba(0.5, 0.5, 0.5, 1.0);

    static final int gray90b = rgba(0.9, 0.9, 0.9, 1.0);

    static final int gray20b = rgba(0.2, 0.2, 0.2, 1.0);

    static final int gray85 = rgba(0.85, 0.85, 0.85, 1.0);

    static final int gray50c = rgba(0.5, 0.5, 0.5, 1.0);

    static final int gray80b = rgba(0.8, 0.8, 0.8, 1.0);

    static final int gray80c = rgba(0.8, 0.8, 0.8, 1.0);

    static final int gray50d = rgba(0.5, 0.5, 0.5, 1.0);

    /**
     * The channels are 64/255, 128/255 and 224/255, and alpha 0.5 rounds to 128.
     */
    static final int skyBlueHalf = rgba(0.25098039215686274, 0.5019607843137255, 0.8784313725490196, 0.5);

    // =========================================================================
    static final int clearAlt = rgba(0.0, 0.0, 0.0, 0.0);

    /**
     * Same int as blackColor.
     */
    static final int blackOpaque = rgba(0.0, 0.0, 0.0, 1.0);

    static final int whiteOpaque2 = rgba(1.0, 1.0, 1.0, 1.0);

    static final int gray10b = rgba(0.1, 0.1, 0.1, 1.0);

    static final int whiteAlt = rgba(1.0, 1.0, 1.0, 1.0);

    static final int gray30b = rgba(0.3, 0.3, 0.3, 1.0);

    static final int gray80d = rgba(0.8, 0.8, 0.8, 1.0);

    /**
     * systemGray3 and systemGray4 both repeat systemGray's 142,142,147.
     */
    static final int systemGray3 = rgba(0.5568627450980392, 0.5568627450980392, 0.5764705882352941, 1.0);  // RGB 142,142,147 (same as systemGray)

    static final int systemGray4 = rgba(0.5568627450980392, 0.5568627450980392, 0.5764705882352941, 1.0);  // RGB 142,142,147 (same as systemGray)

    // =========================================================================
    // App Semantic Colors
    static final int appRedOnBlack = rgba(1.0, 100.0 / 255.0, 95.0 / 255.0, 1.0);
    /**
     * Each OnBlack entry has higher channel bytes than its OnWhite partner; for example red is
     * 255,100,95 against 230,13,0. themeColor exposes every entry in this group.
     */
    static final int appRedOnWhite = rgba(230.0 / 255.0, 13.0 / 255.0, 0.0, 1.0);
    static final int appOrangeOnBlack = rgba(251.0 / 255.0, 182.0 / 255.0, 101.0 / 255.0, 1.0);
    static final int appOrangeOnWhite = rgba(252.0 / 255.0, 154.0 / 255.0, 0.0, 1.0);
    static final int appYellowOnBlack = rgba(1.0, 1.0, 150.0 / 255.0, 1.0);
    static final int appYellowOnWhite = rgba(195.0 / 255.0, 149.0 / 255.0, 0.0, 1.0);
    static final int appGreenOnBlack = rgba(140.0 / 255.0, 1.0, 140.0 / 255.0, 1.0);
    static final int appGreenOnWhite = rgba(0.0, 179.0 / 255.0, 31.0 / 255.0, 1.0);
    static final int appBlueOnBlack = rgba(164.0 / 255.0, 234.0 / 255.0, 1.0, 1.0);
    /**
     * appBlueOnWhite packs to the same int as systemBlue (0,122,255), and appPurpleOnWhite to the
     * same int as systemPurple.
     */
    static final int appBlueOnWhite = rgba(0.0, 122.0 / 255.0, 1.0, 1.0);
    static final int appPurpleOnBlack = rgba(1.0, 170.0 / 255.0, 1.0, 1.0);
    static final int appPurpleOnWhite = rgba(88.0 / 255.0, 86.0 / 255.0, 214.0 / 255.0, 1.0);
    static final int appWhiteOnBlack = rgba(250.0 / 255.0, 250.0 / 255.0, 250.0 / 255.0, 1.0);
    /**
     * 0.2 packs to 51,51,51, the same int as gray20p and gray20b.
     */
    static final int appBlackOnWhite = rgba(0.2, 0.2, 0.2, 1.0);

    // =========================================================================
    static final int pureRed = rgba(1.0, 0.0, 0.0, 1.0);
    // 255,0,0
    static final int orangeAlt = rgba(1.0, 136.0 / 255.0, 0.0, 1.0);  // 255,136,0
    /**
     * Byte-valued channels divided by 255 come back unchanged from rgba, so the trailing triples
     * are the exact packed bytes.
     */
    static final int yellowAlt = rgba(1.0, 221.0 / 255.0, 0.0, 1.0);  // 255,221,0
    static final int greenAlt = rgba(0.0, 204.0 / 255.0, 0.0, 1.0);  // 0,204,0
    static final int blueAlt = rgba(0.0, 136.0 / 255.0, 1.0, 1.0);  // 0,136,255
    static final int violet = rgba(138.0 / 255.0, 43.0 / 255.0, 226.0 / 255.0, 1.0);
    // 138,43,226
    static final int gray53 = rgba(136.0 / 255.0, 136.0 / 255.0, 136.0 / 255.0, 1.0);
    // 136,136,136
    static final int gray25b = rgba(
            0x40 / 255.0,
            0x40 / 255.0,
            0x41 / 255.0,
            1.0
    ); // 64,64,65

    // =========================================================================
    // Default Constants

    static final int defaultNavy = Colors.navyGray;
    /**
     * These aliases use the Colors qualifier, which Java accepts even as a forward reference. They
     * only hold the right value because each source field is declared above. Moving an alias above
     * its source would silently leave it 0.
     */
    static final int defaultRed = Colors.redColor;
    static final int defaultGray224 = Colors.gray224;
    static final int defaultGray192 = Colors.gray192;

    // =========================================================================
    // Ivory light variant
    static final int ivoryLight = rgba(245.0 / 255.0, 241.0 / 255.0, 222.0 / 255.0, 1.0);  // 245,241,222

    // =========================================================================
    // Activity colors
    static final int activityDefault = rgba(0.8, 0.0, 0.0, 1.0);    // 204,0,0
    /**
     * activityColor returns these. activityDefault (204,0,0) covers every activity type other than
     * Run5K, Walk and Cycle.
     */
    static final int activityRun5K = rgba(0.0, 0.0, 1.0, 1.0);    // 0,0,255
    static final int activityWalk = rgba(0.0, 187.0 / 255.0, 0.0, 1.0);  // 0,187,0
    static final int activityCycle = rgba(253.0 / 255.0, 191.0 / 255.0, 0.0, 1.0); // 253,191,0

    /**
     * Maps each listed theme constant to its field. Any other ThemeColor value falls to the
     * default and returns 0, the fully transparent int. A null argument throws
     * NullPointerException, as any switch on a null enum does.
     */
    static int themeColor(ThemeColor which) {
        return switch (which) {
            case SystemGray -> systemGray;
            case SystemPink -> systemPink;
            case SystemRed -> systemRed;
            case SystemRedMusic -> systemRedMusic;
            case SystemOrange -> systemOrange;
            case SystemYellow -> systemYellow;
            case SystemGreen -> systemGreen;
            case SystemBlue -> systemBlue;
            case SystemBlue220 -> systemBlue220;
            case SystemBlue250 -> systemBlue250;
            case SystemPurple -> systemPurple;
            case AppRedOnBlack -> appRedOnBlack;
            case AppRedOnWhite -> appRedOnWhite;
            case AppOrangeOnBlack -> appOrangeOnBlack;
            case AppOrangeOnWhite -> appOrangeOnWhite;
            case AppYellowOnBlack -> appYellowOnBlack;
            case AppYellowOnWhite -> appYellowOnWhite;
            case AppGreenOnBlack -> appGreenOnBlack;
            case AppGreenOnWhite -> appGreenOnWhite;
            case AppBlueOnBlack -> appBlueOnBlack;
            case AppBlueOnWhite -> appBlueOnWhite;
            case AppPurpleOnBlack -> appPurpleOnBlack;
            case AppPurpleOnWhite -> appPurpleOnWhite;
            case AppWhiteOnBlack -> appWhiteOnBlack;
            case AppBlackOnWhite -> appBlackOnWhite;
            default -> 0;
        };
    }

    /**
     * Converts four 0..1 fractions to a packed int, clamping out-of-range input instead of
     * wrapping it: values at or below 0 become 0, and values at or above 1 become 255. NaN fails
     * both comparisons, and Math.round of NaN is 0, so NaN also packs as 0.
     */
    static int rgba(double r, double g, double b, double a) {
        // Rounding instead of truncating makes k/255 round-trip to k. If 160/255 × 255 lands a
        // hair below 160, truncation would give 159, but rounding gives 160.
        int ir = r <= 0.0 ? 0 : r >= 1.0 ? 255 : (int)Math.round(r * 255.0);
        int ig = g <= 0.0 ? 0 : g >= 1.0 ? 255 : (int)Math.round(g * 255.0);
        int ib = b <= 0.0 ? 0 : b >= 1.0 ? 255 : (int)Math.round(b * 255.0);
        int ia = a <= 0.0 ? 0 : a >= 1.0 ? 255 : (int)Math.round(a * 255.0);
        // Color.argb takes alpha first and packs the result as 0xAARRGGBB; for example rgba(1,
        // 0.5, 0, 1) gives 0xFFFF8000.
        return Color.argb(ia, ir, ig, ib);
    }

    /**
     * Run5K, Walk and Cycle each get their own field, and every other activity type gets
     * activityDefault. A null activityType throws NullPointerException.
     */
    static int activityColor(ActivityType2 activityType, boolean isActive) {
        return switch (activityType) {
            case Run5K -> activityRun5K;
            case Walk -> activityWalk;
            case Cycle -> activityCycle;
            default -> activityDefault;
        };
    }

    /**
     * Uses the OnWhite app colors: blue, green and yellow for Run5K, Walk and Cycle, and red for
     * every other type.
     */
    static int activityDarkColor(ActivityType2 activityType, boolean isActive) {
        return switch (activityType) {
            case Run5K -> appBlueOnWhite;
            case Walk -> appGreenOnWhite;
            case Cycle -> appYellowOnWhite;
            default -> appRedOnWhite;
        };
    }
}
