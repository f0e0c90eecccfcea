package com.mivorio.dev455392.app1073054;

/** The styleables the scrim views read. */
public class ResourceIds {
    public static class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
