package com.meldedor.jmeter.plugin.gwt.response;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;
import com.meldedor.jmeter.plugin.gwt.common.NoO;

/**
 * Holds a GWT response object.
 */
public class GwtResponse implements NoO {

    /**
     * GWT response object.
     */
    public Object object;

    public static boolean flag;

    /**
     * Constructor.
     *
     * @param object GWT response object
     */
    public GwtResponse(Object object) {
        boolean flag = GwtResponse.flag;
        this.object = object;
        if (flag) {
            WizardPage.toggleFlag = !WizardPage.toggleFlag;
        }
    }

    /**
     * Returns GWT response object.
     *
     * @return GWT response object
     */
    public Object getObject() {
        return object;
    }

    /**
     * Sets GWT response object.
     *
     * @param object GWT response object
     */
    public void setObject(Object object) {
        this.object = object;
    }

}
