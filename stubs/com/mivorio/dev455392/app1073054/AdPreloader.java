package com.mivorio.dev455392.app1073054;

/**
 * Stand-in for the ad SDK's preloader. No ad is fetched: there is nothing to preload.
 */
public class AdPreloader {
    static void init() {
    }
}
