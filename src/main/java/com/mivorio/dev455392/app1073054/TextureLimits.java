/*
 * Plain static fields shared across the process; both stay 0 until something writes them.
 */
package com.mivorio.dev455392.app1073054;

/** The largest texture the hardware canvas can draw, read on the first draw of MaxTextureSizeLinearLayout. */
public class TextureLimits {
    static int maxTextureWidth;
    static int maxTextureHeight;
}
