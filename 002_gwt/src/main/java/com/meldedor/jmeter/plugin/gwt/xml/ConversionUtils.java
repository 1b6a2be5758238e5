package com.meldedor.jmeter.plugin.gwt.xml;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Helper utility class for conversion of rpc stream to xml.
 */
public class ConversionUtils {
    private ConversionUtils() {
        // helper class - hide constructor
    }

    /**
     * Classify list of conversion errors from exception 'e'.
     *
     * @param e exception instance which could contain list of exceptions
     * @return conversion error status
     */
    public static ConversionErrorStatus classifyErrors(Throwable e) {
        List<Throwable> throwableList = ExceptionUtils.getThrowableList(e);

        //
        // as getThrowableList(e) returns "Outermost Throwable first"
        // it should be reversed to see the innermost exception as the first
        //
        Collections.reverse(throwableList);

        ConversionErrorStatus status = new ConversionErrorStatus();
        for (Throwable throwable : throwableList) {
            if (throwable instanceof IncompatibleRemoteServiceException) {
                status.addIncompatible((IncompatibleRemoteServiceException) throwable);
                break;
            }
            if (throwable instanceof ClassNotFoundException) {
                status.addClassNotFound((ClassNotFoundException) throwable);
                break;
            }
            if (throwable instanceof NoClassDefFoundError) {
                status.addNoClassDefFound((NoClassDefFoundError) throwable);
                break;
            }
        }
        return status;
    }
}
