/*
 * Collects the errors raised while turning RPC streams into XML, in three separate lists by kind.
 * ConversionUtils.classifyErrors fills it, adding at most one entry per call. The has methods
 * report whether a list is non-empty.
 */
package com.meldedor.jmeter.plugin.gwt.xml;

import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean-like class for holding information about errors during conversion of rpc streams to xml.
 */
public final class ConversionErrorStatus {
    private List<ClassNotFoundException> classNotFoundExceptions = new ArrayList<ClassNotFoundException>(2);
    private List<IncompatibleRemoteServiceException> incompatibleExceptions = new ArrayList<IncompatibleRemoteServiceException>(2);
    private List<NoClassDefFoundError> noClassDefFoundErrors  = new ArrayList<NoClassDefFoundError>(2);

    public void addClassNotFound(ClassNotFoundException e) {
        classNotFoundExceptions.add(e);
    }

    public void addIncompatible(IncompatibleRemoteServiceException e) {
        incompatibleExceptions.add(e);
    }

    public void addNoClassDefFound(NoClassDefFoundError e) {
        noClassDefFoundErrors.add(e);
    }

    public boolean hasNoClassDefFound() {
        return !noClassDefFoundErrors.isEmpty();
    }

    public boolean hasClassNotFound() {
        return !classNotFoundExceptions.isEmpty();
    }

    public boolean hasIncompatible() {
        return !incompatibleExceptions.isEmpty();
    }

    /**
     * Each getter returns the field itself rather than a copy, so a caller that changes the
     * returned list changes this status.
     */
    public List<ClassNotFoundException> getClassNotFoundExceptions() {
        return classNotFoundExceptions;
    }

    public List<IncompatibleRemoteServiceException> getIncompatibleExceptions() {
        return incompatibleExceptions;
    }

    public List<NoClassDefFoundError> getNoClassDefFoundErrors() {
        return noClassDefFoundErrors;
    }
}
