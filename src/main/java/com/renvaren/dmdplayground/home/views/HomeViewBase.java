/*
 * Abstract base type with only an empty public no-argument constructor.
 */
package com.renvaren.dmdplayground.home.views;

public abstract class HomeViewBase {

    public HomeViewBase() {

    }

}
