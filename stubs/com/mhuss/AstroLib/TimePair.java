// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

/** Rise (a), set (b) and transit (c) as day fractions after the start date; -1 = none. */
public class TimePair {
    public double a;
    public double b;
    public double c;

    public TimePair(double a, double b, double c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
