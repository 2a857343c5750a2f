// Stand-in for the piracychecker library (com.github.javiersantos:piracychecker), which no registry serves.
package com.github.javiersantos.piracychecker.enums;

/** An app store, by the package name Android records as the installer. */
public enum InstallerID {
    GOOGLE_PLAY("com.android.vending"),
    AMAZON_APP_STORE("com.amazon.venezia"),
    GALAXY_APPS("com.sec.android.app.samsungapps");

    private final String packageName;

    InstallerID(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
