/*
 * Maps swatch colors to color values. getColors returns the seven user-choosable colors in a fixed
 * order. getColorResource also covers BackgroundGray and Transparent, which that list leaves out.
 */
package com.lanteza.meter;

final class Palette {

    private static final SwatchColor[] colors = new SwatchColor[] {
            SwatchColor.Red,
            SwatchColor.Orange,
            SwatchColor.Yellow,
            SwatchColor.Green,
            SwatchColor.Blue,
            SwatchColor.Violet,
            SwatchColor.Gray
    };

    static SwatchColor[] getColors() {
        // The same array instance is returned on every call, so a caller that writes into it
        // changes what all later callers see.
        return colors;
    }

    static int getColorResource(SwatchColor color, boolean isBlackBackground, SensorSource formFactor) {
        switch (color) {
            case Red:
                return Colors.pureRed;

            case Orange:
                return Colors.orangeAlt;

            case Yellow:
                return Colors.yellowAlt;

            case Green:
                return Colors.greenAlt;

            case Blue:
                return Colors.blueAlt;

            case Violet:
                return Colors.violet;

            case Gray:
                return Colors.gray53;

            case BackgroundGray:
                return Colors.gray25b;

            case Transparent:
                return Colors.clearAlt;

            // Any other value yields 0.
            default:
                return 0;
        }
    }

}
