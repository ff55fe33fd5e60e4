package org.za.flash.wifiprioritizer.middletier;

/**
 * Warning! Do not change order of constants without checking compare to
 * conditions in code.
 */
public enum LogLevel {
    /**
     * Declaration order is the severity order that Logger tests with compareTo, from least to most
     * severe.
     */
    Debugging , Info, Warning, Error
}
