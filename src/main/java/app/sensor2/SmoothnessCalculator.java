/*
 * Static helpers that turn peak acceleration components and a speed into a smoothness score, and
 * map a dial value onto a red, blue and green gradient returned as an Android color int.
 */
package app.sensor2;

import android.graphics.Color;

import app.logging.TagLogger;

public abstract class SmoothnessCalculator {
	private final static TagLogger log = new TagLogger("RunningSmoothnessCalculator");

	private final static double[] thresholds = new double[] { 0.0, 0.5, 1.0 };

	//@formatter:off
	private final static Rgb[] colors = new Rgb[] {
			new Rgb(255,   0,   0),  // red
			new Rgb( 0,  191, 243),  // blue
			new Rgb( 0,  140,  42)   // green
	};
	//@formatter:on

	private static class Rgb {
		private final int red;
		private final int green;
		private final int blue;

		public Rgb(int red, int green, int blue) {
			this.red = red;
			this.green = green;
			this.blue = blue;
		}

		public int getBlue() {
			return blue;
		}

		public int toColor() {
			return Color.rgb(red, green, blue);
		}

		public int getGreen() {
			return green;
		}

		public int getRed() {
			return red;
		}
	}

	/**
	 * Returns -1 for speeds outside 1.5 to 9. Otherwise it compares the acceleration magnitude
	 * with a linear prediction from speed, giving 50 to 150. Example: speed 4 predicts 54.4, and a
	 * magnitude of 54.4 gives error 0, adj 0.5, fraction 0.5 and a score of 100.
	 */
	static double calculateSmoothness(double bmax_x, double bmax_y, double bmax_z, double speed) {
		log.info("calculateSmoothness x=", bmax_x, "y=", bmax_y, "z=", bmax_z, "spd=", speed);
		
		if (speed < 1.5 || speed > 9) {
			log.warn("calculateSmoothness invalid speed", speed, "expect", 1.5, "to", 9.0);
			return -1;
		} 
		
		final double footplantMetric = vectorMagnitude(bmax_x, bmax_y, bmax_z);

		final double predictedMetric = (7.5 * speed) + 24.4;
		final double errorMetric = footplantMetric - predictedMetric;

		final double emax = 20;
		final double emin = -close_enough;
		// The error span from -20 to 20 maps to adj 0 to 1. An error of -20 or less scores 150,
		// and 20 or more scores 50.
		final double adj = (errorMetric - emin) / (emax - emin);

		double smoothnessFraction = Math.max(0.0D, 1.0D - adj);  // 0 to 1.0
		if (smoothnessFraction > 1.0D) {
			smoothnessFraction = 1.0D;
		}
		
		double smoothnessPercent = (smoothnessFraction * 100.0) + 50.0;

		log.info("calculateSmoothness smoothnessFraction=", smoothnessFraction, "smoothness=",smoothnessPercent);
		return smoothnessPercent;
	}

	private static final double close_enough = 20;

	private static double vectorMagnitude(double x, double y, double z) {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public static int getSmoothnessColor(double dialVal) {
		return interpolateColor(dialVal, 60D, 120D, colors, thresholds).toColor();
	}

	/**
	 * Maps v from start to end onto 0 to 1, then blends the two colors around the first threshold
	 * reached. Example: dial 75 gives v 0.25 and offset 0.5 between red and blue, which yields
	 * (127, 95, 121).
	 */
	private static Rgb interpolateColor(double v, double start, double end, Rgb[] colors, double[] thresholds) {
		v = Math.min(Math.max((v - start) / (end - start), 0.0D), 1.0D);
		Rgb after = null;
		Rgb before = null;
		double offset = 0;
		for (int i = 0; i < thresholds.length; i++) {
			if (v <= thresholds[i]) {
				if (i == 0) {
					return colors[0];
				}
				after = colors[i];
				before = colors[(i - 1)];
				offset = (v - thresholds[(i - 1)]) / (thresholds[i] - thresholds[(i - 1)]);
				break;
			}
		}
		// Reached only when no threshold matched, such as for a NaN input.
		if (after == null) {
			return colors[(colors.length - 1)];
		}
		int ar = after.getRed();
		int ag = after.getGreen();
		int ab = after.getBlue();

		int br = before.getRed();
		int bg = before.getGreen();
		int bb = before.getBlue();

		return new Rgb((int) (br + (ar - br) * offset), (int) (bg + (ag - bg) * offset), (int) (bb + (ab - bb) * offset));
	}
}
