// Stand-in for the piracychecker library (com.github.javiersantos:piracychecker), which no registry serves.
package com.github.javiersantos.piracychecker.callbacks;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

/** Told the outcome of PiracyChecker.start(). */
public abstract class PiracyCheckerCallback {
    public abstract void allow();

    public abstract void doNotAllow(PiracyCheckerError error, PirateApp app);
}
