package com.meldedor.jmeter.plugin.hls.dto;

/** Values of the X-SNAP attribute of an EXT-X-DATERANGE interstitial. */
public enum InterstitialSnapEnum {
	OUT, IN
}
