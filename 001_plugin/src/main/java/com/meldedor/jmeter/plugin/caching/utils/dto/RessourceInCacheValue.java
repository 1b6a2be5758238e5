package com.meldedor.jmeter.plugin.caching.utils.dto;

// A value kept in the sampler's response cache
public class RessourceInCacheValue {
}
