package net.alsanex.flashlightled;

/**
 * A steady light, or one that the strobe switches on and off.
 */
public enum LightMode {
    FLASHLIGHT,
    /**
     * The strobe switches whichever LightSource is chosen, not only the flash.
     */
    STROBE
}
