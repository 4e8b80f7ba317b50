/*
 * Names three app marketplaces plus NONE for the absence of one.
 */
package com.syvatro.staug.library.model;

public enum Marketplace {
    AMAZON,
    GOOGLE,
    SAMSUNG,
    NONE,
}
