package com.renvaren.dmdplayground.nav;

/** A navigation controller that NavCore holds across screens (published, then taken over with wrapController). */
public interface NavController {
}
