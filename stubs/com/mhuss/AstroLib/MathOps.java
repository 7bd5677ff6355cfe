// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

/** Vector rotations and polar/cartesian conversions ([lon, lat, r]). */
public class MathOps {

    /** Rotates v in place by +a about axis 0 (x), 1 (y) or 2 (z). */
    public static void rotateVector(double[] v, double a, int axis) {
        int i = (axis + 1) % 3, j = (axis + 2) % 3;
        double c = Math.cos(a), s = Math.sin(a);
        double vi = v[i];
        v[i] = c * vi - s * v[j];
        v[j] = s * vi + c * v[j];
    }

    public static void polarToCartesian(double[] out, double lon, double lat, double r) {
        out[0] = r * Math.cos(lat) * Math.cos(lon);
        out[1] = r * Math.cos(lat) * Math.sin(lon);
        out[2] = r * Math.sin(lat);
    }

    public static void polarToCartesian(double[] out, double[] lbr) {
        polarToCartesian(out, lbr[0], lbr[1], lbr[2]);
    }

    public static void cartesianToPolar(double[] xyz, double[] lbr) {
        double rho = Math.hypot(xyz[0], xyz[1]);
        lbr[0] = Math.atan2(xyz[1], xyz[0]);
        lbr[1] = Math.atan2(xyz[2], rho);
        lbr[2] = Math.hypot(rho, xyz[2]);
    }
}
