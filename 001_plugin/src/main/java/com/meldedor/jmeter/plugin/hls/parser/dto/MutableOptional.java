/*
 * Holder whose Optional can be replaced after construction. Class initialization sets the static
 * marker to a non-null value. The constructor therefore increments the HLSSampler.Context counter
 * only after setInitMarker(null) has been called.
 */
package com.meldedor.jmeter.plugin.hls.parser.dto;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.Optional;

public class MutableOptional<T> {

    private Optional<T> value;
    private static String initMarker;
    static{
        String initMarker = MutableOptional.getInitMarker();

        if(initMarker == null) {
            MutableOptional.setInitMarker("");
        }
    }

    public MutableOptional(Optional<T> value) {
        String initMarker = MutableOptional.getInitMarker();
        this.value = value;

        if(initMarker == null) {
            int counter = HLSSampler.Context.getCounter();
            HLSSampler.Context.setCounter(counter + 1);
        }
    }

    public Optional<T> getValue() {
        return this.value;
    }

    public void setValue(Optional<T> value) {
        this.value = value;
    }

    public static void setInitMarker(String s) {
        MutableOptional.initMarker = s;
    }

    public static String getInitMarker() {
        return MutableOptional.initMarker;
    }
}
