package com.meldedor.jmeter.plugin.caching.utils.dto;

// Structure allowing to manipulate the raw bytes of a chunk stored in the cache
public class ChunkElementAsBytesInCache extends RessourceInCacheValue{
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
