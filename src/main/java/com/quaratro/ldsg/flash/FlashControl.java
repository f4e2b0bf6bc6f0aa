/*
 * Holds the Mode enum that FlashController uses: steady on, off, or blinking.
 */
package com.quaratro.ldsg.flash;

public interface FlashControl {


    public enum Mode {
        ON,
        OFF,
        TOGGLE ;
    }


}
