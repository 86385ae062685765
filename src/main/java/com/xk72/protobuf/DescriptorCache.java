package com.xk72.protobuf;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.xk72.util.LruCache;

import java.net.URI;

import lombok.SneakyThrows;

/**
 * Descriptor sets fetched from URLs (a body's "desc" content-type parameter, or the host part of
 * an Any type URL), kept in a cache that follows the HTTP caching headers of the responses.
 */
public final class DescriptorCache {
    
    /**
     * The capacity of the cache, counted in descriptor sets.
     */
    private static final int MAX_CACHED_DESCRIPTORS = 100;
    
    private final DescriptorRegistry registry;
    /**
     * The loader turns fetched bytes into a set. Its parse errors escape unchecked through
     * SneakyThrows.
     */
    private final LruCache<FileDescriptorSet, DescriptorValidationException> cache = new LruCache<>(MAX_CACHED_DESCRIPTORS, DescriptorCache::parseDescriptorSet);
    
    public DescriptorCache(final DescriptorRegistry registry) {
        this.registry = registry;
    }
    
    /**
     * SneakyThrows lets the checked InvalidProtocolBufferException of parseFrom pass through a
     * loader that declares none.
     */
    @SneakyThrows
    private static FileDescriptorSet parseDescriptorSet(final byte[] content) {
        return FileDescriptorSet.parseFrom(content);
    }
    
    public LruCache<FileDescriptorSet, DescriptorValidationException> getCache() {
        return cache;
    }
    
    /**
     * The registered descriptors.
     */
    public ProtobufDescriptors getDefaultDescriptors() {
        return registry.getDescriptors();
    }
    
    /**
     * The descriptor set at url, layered on the registered descriptors.
     */
    public ProtobufDescriptors getDescriptors(final boolean useCache, final long heuristicTTL, final String url) {
        return loadDescriptors(getDefaultDescriptors(), useCache, heuristicTTL, url);
    }
    
    /**
     * The descriptor set at url, layered on base. A url without a scheme is fetched over https.
     * 
     * @param heuristicTTL milliseconds a fetched set without expiry information stays cached
     */
    @SneakyThrows
    public ProtobufDescriptors loadDescriptors(final ProtobufDescriptors base, final boolean useCache, final long heuristicTTL, final String url) {
        final URI uri = URI.create(url.contains("://") ? url : "https://" + url);
        // The set is named by url as given, not by its https form. SneakyThrows lets
        // DescriptorValidationException from layering escape unchecked.
        return new ProtobufDescriptors(base, new DescriptorInfo(url, cache.get(uri, useCache, heuristicTTL)));
    }
}
