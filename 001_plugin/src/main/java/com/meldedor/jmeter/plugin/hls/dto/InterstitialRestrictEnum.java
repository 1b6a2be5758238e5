package com.meldedor.jmeter.plugin.hls.dto;

/** Values of the X-RESTRICT attribute of an EXT-X-DATERANGE interstitial. */
public enum InterstitialRestrictEnum {
	SKIP, JUMP
}
