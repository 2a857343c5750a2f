// Stand-in for the piracychecker library (com.github.javiersantos:piracychecker), which no registry serves.
package com.github.javiersantos.piracychecker.enums;

/** An installed app that the check refuses beside: a patcher, or a third-party store. */
public class PirateApp {
    private final String name;
    private final String packageName;

    public PirateApp(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
