/*
 * Stand-in for com.github.javiersantos.appupdater.enums.Display (an update checker no registry
 * serves): how an update would be shown.
 */
package com.github.javiersantos.appupdater.enums;

public enum Display {
    DIALOG
}
