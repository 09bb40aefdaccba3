package sbgc.bode_plot;

/**
 * Mutable complex number for frequency-response arithmetic. times, plus and interpolate return
 * new objects; inc, mult and setModule change this one.
 */
public class Complex {

    /** The real unit 1+j0. Never mutated. */
    public static final Complex complex1 = new Complex(1f, 0f);

    private float re;
    private float im;

    public Complex() {
    }

    public Complex(float re, float im) {
        this.re = re;
        this.im = im;
    }

    public Complex(Complex c) {
        this(c.re, c.im);
    }

    public float re() {
        return re;
    }

    public float im() {
        return im;
    }

    public double abs() {
        return Math.hypot(re, im);
    }

    /** Argument in radians, -π..π. */
    public double phase() {
        return Math.atan2(im, re);
    }

    /** Keeps the phase and sets the magnitude; a zero number becomes mod+j0. */
    public void setModule(double mod) {
        double abs = abs();
        if (abs > 0) {
            re = (float) (re * mod / abs);
            im = (float) (im * mod / abs);
        } else {
            re = (float) mod;
        }
    }

    public void inc(Complex c) {
        re += c.re;
        im += c.im;
    }

    public Complex mult(float k) {
        re *= k;
        im *= k;
        return this;
    }

    public Complex times(Complex c) {
        return new Complex(re * c.re - im * c.im, re * c.im + im * c.re);
    }

    public Complex plus(Complex c) {
        return new Complex(re + c.re, im + c.im);
    }

    /** Linear interpolation: t = 0 gives a, t = 1 gives b. */
    public static Complex interpolate(Complex a, Complex b, float t) {
        return new Complex(a.re + (b.re - a.re) * t, a.im + (b.im - a.im) * t);
    }
}
