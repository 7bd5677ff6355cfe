// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

/** Thrown by a PlanetData getter before a calculation has completed. */
public class NoInitException extends Exception {
    public NoInitException() {
        super("PlanetData not initialised");
    }
}
