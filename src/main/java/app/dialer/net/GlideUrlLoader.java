/*
 * Turns an ImageUrl into load data. When urlCache is non-null, an equal URL already held in its
 * LruCache replaces the given one; otherwise the given one is stored. The URL is then paired with
 * an HttpUrlFetcher that uses the TIMEOUT option.
 */
package app.dialer.net;

import android.support.v4.media.session.i_2;

import cache.LruCache;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import java.util.ArrayDeque;

import model.BankList;
import model.ImageUrl;
import model.TransactionInfo;
import model.UrlCacheKey;

import options.Option;
import options.Options;

public final class GlideUrlLoader implements BankList {
    public static final Option TIMEOUT = Option.create("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    public final i_2 urlCache;

    public GlideUrlLoader(i_2 urlCache) {
        this.urlCache = urlCache;
    }

    @Override
    public final boolean handles(Object obj) {
        ImageUrl url = (ImageUrl) obj;
        // Accepts every model; a model that is not an ImageUrl fails the cast above with a
        // ClassCastException.
        return true;
    }

    @Override
    public final TransactionInfo buildLoadData(Object obj, int i, int i2, Options options) {
        ImageUrl urls = (ImageUrl) obj;
        i_2 cache = this.urlCache;
        if (cache != null) {
            // The lookup key comes from the shared pool and is offered back before the miss branch
            // runs, so storing on a miss builds a fresh key instead of reusing this one.
            UrlCacheKey key = UrlCacheKey.of(urls);
            Object cached = ((LruCache) cache.g).get(key);
            // hand the lookup key back to the shared key pool
            ArrayDeque pool = UrlCacheKey.pool;
            synchronized (pool) {
                pool.offer(key);
            }
            ImageUrl cachedUrl = (ImageUrl) cached;
            if (cachedUrl == null) {
                ((LruCache) cache.g).put(UrlCacheKey.of(urls), urls);
            } else {
                urls = cachedUrl;
            }
        }
        int timeout = (Integer) options.get(TIMEOUT);
        return new TransactionInfo(urls, new HttpUrlFetcher(urls, timeout));
    }
}
