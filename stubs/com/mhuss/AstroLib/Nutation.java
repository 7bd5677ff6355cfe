// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

import org.jastronomy.jsofa.JSOFA;

/** Nutation in longitude and obliquity (IAU 2000A), in arcseconds. */
public class Nutation {
    private static final double ARCSEC_PER_RAD = 206264.80624709636;
    private final JSOFA.NutationTerms m_nut;

    public Nutation(double millennia) {
        m_nut = JSOFA.jauNut06a(AstroOps.toJD(millennia), 0);
    }

    public double getDPhi() {
        return m_nut.dpsi * ARCSEC_PER_RAD;
    }

    public double getDEpsilon() {
        return m_nut.deps * ARCSEC_PER_RAD;
    }
}
