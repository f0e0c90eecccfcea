package com.mivorio.dev455392.app1073054;

/** The job AudioCacheUpdater runs to record a finished download in a cache file. */
public class DownloadJob extends CacheJob {
}
