// Small stand-in for the settings of a relocated third-party Swing wizard library, which Maven Central does not
// serve: the values the wizard's pages hand on to the pages after them, by name.
package com.meldedor.jmeter.plugin.gwt.cjw;

import java.util.HashMap;

public class WizardSettings extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
