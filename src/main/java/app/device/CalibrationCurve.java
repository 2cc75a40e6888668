package app.device;

/**
 * A polynomial curve c + b*x + a*x^2 + d*x^3 that turns a measured ratio into a calibrated value.
 */
public class CalibrationCurve {

    private final double a;
    private final double b;
    private final double c;
    private final double d;

    public CalibrationCurve(double a, double b, double c, double d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public double getA() {
        return a;
    }

    public double getB() {
        return b;
    }

    public double getC() {
        return c;
    }

    public double evaluate(double x) {
        // Horner form of c + b*x + a*x^2 + d*x^3. For example, a=1, b=2, c=3, d=0 and x=2 give 3 +
        // 2*(2 + 2*1) = 11.
        return c + x * (b + x * (a + x * d));
    }

    @Override
    public String toString() {
        return "CalibrationCurve [a=" + a + " b=" + b + " c=" + c + " d=" + d + "]";
    }
}
