/*
 * Picks a validity checker: a non-blank asset list selects AssetListInterstitialValidityChecker,
 * and a null, empty or blank one selects AssetUriInterstitialValidityChecker. Each call builds a
 * new instance.
 */
package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.hls.dto.DateRangeInterstitialEvent;

import org.apache.commons.lang3.StringUtils;

public class InterstitialValidityCheckerFactory {


    public static InterstitialValidityChecker create(DateRangeInterstitialEvent event) {
        if(StringUtils.isNotBlank(event.getAssetList())) {
            return new AssetListInterstitialValidityChecker();
        } else {
            return new AssetUriInterstitialValidityChecker();
        }
    }

}
