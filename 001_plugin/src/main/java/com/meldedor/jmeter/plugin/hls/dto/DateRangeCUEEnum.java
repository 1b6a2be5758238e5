package com.meldedor.jmeter.plugin.hls.dto;

/** Values of the CUE attribute of an EXT-X-DATERANGE interstitial. */
public enum DateRangeCUEEnum {
	PRE, POST, ONCE
}
