package com.renvaren.dmdplayground.nav;

/** Navigation screen state that NavCore holds across screens (published, then taken over with wrapViewModel). */
public class NavViewModel {
}
