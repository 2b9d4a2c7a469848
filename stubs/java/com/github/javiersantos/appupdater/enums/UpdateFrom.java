/*
 * Stand-in for com.github.javiersantos.appupdater.enums.UpdateFrom (an update checker no registry
 * serves): where the latest version is read.
 */
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    XML
}
