/*
 * Holds one process-wide Media3 SimpleCache in the app cache directory, with least-recently-used
 * eviction, plus a cache-backed data source factory whose upstream handles HTTP and local URIs.
 * Both are created lazily by synchronized static methods, and the factory reuses the cache.
 * release frees the cache and drops both, so the next call builds fresh ones.
 */
package io.sytarex.capacitor.nativeaudio;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

public class AudioCacheManager {
    private static SimpleCache simpleCache;
    private static CacheDataSource.Factory cacheDataSourceFactory;

    public static synchronized SimpleCache getCache(Context context) {
        if (simpleCache == null) {
            File cacheDir = new File(context.getCacheDir(), "media_audio_cache");
            // 200 × 1024 × 1024 = 209,715,200 bytes; least-recently-used entries are evicted once
            // the cache grows past this.
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024); // 200MB
            StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
            // Media3 allows only one SimpleCache per directory, which is why this instance is kept
            // and shared.
            simpleCache = new SimpleCache(cacheDir, evictor, databaseProvider);
        }
        return simpleCache;
    }

    public static synchronized CacheDataSource.Factory getCacheDataSourceFactory(Context context) {
        if (cacheDataSourceFactory == null) {
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true);
            DefaultDataSource.Factory defaultDataSourceFactory = new DefaultDataSource.Factory(context.getApplicationContext(), httpDataSourceFactory);
            cacheDataSourceFactory = new CacheDataSource.Factory()
                    .setCache(getCache(context))
                    .setUpstreamDataSourceFactory(defaultDataSourceFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }
        return cacheDataSourceFactory;
    }
    
    /**
     * The factory is cleared too, because it holds the cache that was just released.
     */
    public static synchronized void release() {
        if (simpleCache != null) {
            simpleCache.release();
            simpleCache = null;
        }
        cacheDataSourceFactory = null;
    }
}
