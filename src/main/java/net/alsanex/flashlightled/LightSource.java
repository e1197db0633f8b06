package net.alsanex.flashlightled;

/**
 * Which light the app switches: the camera's flash, the white screen, or both.
 */
public enum LightSource {
    LED,
    /**
     * With the screen alone, the strobe leaves the flash off and switches it off if it was on.
     */
    SCREEN,
    /**
     * The strobe switches the flash and darkens the screen light in the same phases.
     */
    SCREEN_AND_LED
}
