/*
 * Adds five items to JMeter's Help menu and recognizes them again when the locale changes.
 * getMenuItemsAtLocation builds each item from one entry of the shared labels array, using that
 * string as the component name, as the action command and as a MessageUtils key for the visible
 * text. Every item sends its clicks to the ActionRouter singleton. localeChanged(MenuElement)
 * compares a menu component's name with those same strings, so the names set at creation are what
 * later identify the items. No top-level menus are added, and the no-argument localeChanged does
 * nothing.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import com.meldedor.jmeter.plugin.gwt.common.NoO;
import com.meldedor.jmeter.plugin.gwt.i18n.MessageUtils;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.plugin.MenuCreator;

public class ULPGwtMenuCreator implements MenuCreator, NoO {
    public void localeChanged() {
    }

    /**
     * Any location other than HELP gets an empty array rather than null. The returned array holds
     * labels indexes 4, 2, 3, 0, then 1, not index order.
     */
    public JMenuItem[] getMenuItemsAtLocation(MENU_LOCATION location) {
        if (location == MENU_LOCATION.HELP) {
            // Passes 0 as the mnemonic; the name and the action command both equal labels[4], so
            // ActionRouter dispatch and the later name check in localeChanged rely on the same
            // string.
            JMenuItem testPlan = new JMenuItem(MessageUtils.getMessage(labels[4]), 0);
            testPlan.setName(labels[4]);
            testPlan.setActionCommand(labels[4]);
            // A null accelerator leaves the item without a keyboard shortcut.
            testPlan.setAccelerator(null);
            testPlan.addActionListener(ActionRouter.getInstance());

            JMenuItem wizard = new JMenuItem(MessageUtils.getMessage(labels[0]), 0);
            wizard.setName(labels[0]);
            wizard.setActionCommand(labels[0]);
            wizard.setAccelerator(null);
            wizard.addActionListener(ActionRouter.getInstance());

            JMenuItem help = new JMenuItem(MessageUtils.getMessage(labels[1]), 0);
            help.setName(labels[1]);
            help.setActionCommand(labels[1]);
            help.setAccelerator(null);
            help.addActionListener(ActionRouter.getInstance());

            JMenuItem jmeterExt = new JMenuItem(MessageUtils.getMessage(labels[3]), 0);
            jmeterExt.setName(labels[3]);
            jmeterExt.setActionCommand(labels[3]);
            jmeterExt.setAccelerator(null);
            jmeterExt.addActionListener(ActionRouter.getInstance());

            JMenuItem siteXmlMenuItem = new JMenuItem(MessageUtils.getMessage(labels[2]), 0);
            siteXmlMenuItem.setName(labels[2]);
            siteXmlMenuItem.setActionCommand(labels[2]);
            siteXmlMenuItem.setAccelerator(null);
            siteXmlMenuItem.addActionListener(ActionRouter.getInstance());
            return new JMenuItem[] {testPlan, siteXmlMenuItem, jmeterExt, wizard, help};
        }
        return new JMenuItem[0];
    }

    public JMenu[] getTopLevelMenus() {
        return new JMenu[0];
    }

    /**
     * When LocateJarsDialog.flowGuard is false, returns true if the component's name equals any of
     * the five labels, checked in the order 0, 1, 3, 4, 2; a name equal to labels[3] returns true
     * at the third check, and a name matching none ends with false. The component must carry a
     * name, since a null from getName() throws NullPointerException at the first equals call.
     */
    public boolean localeChanged(MenuElement menu) {
        // The flag is read once, so every branch below sees the same value.
        final boolean guard = LocateJarsDialog.flowGuard;
        boolean ownItem = menu.getComponent().getName().equals(labels[0]);
        if (!guard) {
            if (ownItem) {
                return true;
            }
        } else {
            // With the flag set, only a match on labels[0] counts.
            return ownItem;
        }
        ownItem = menu.getComponent().getName().equals(labels[1]);
        if (!guard) {
            if (ownItem) {
                return true;
            }
        }
        ownItem = menu.getComponent().getName().equals(labels[3]);
        if (!guard) {
            if (ownItem) {
                return true;
            }
        }
        ownItem = menu.getComponent().getName().equals(labels[4]);
        if (!guard) {
            if (ownItem) {
                return true;
            }
        }
        ownItem = menu.getComponent().getName().equals(labels[2]);
        if (!guard) {
            if (ownItem) {
                return true;
            }
        }
        // Reaching here means labels 0, 1, 3 and 4 did not match, so the result is whether the
        // name equals labels[2].
        return ownItem;
    }

    /** Reverses the XOR applied to the stored strings, using a repeating five-value key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical String instance, so equal labels share one object.
        return new String(chars).intern();
    }

    /**
     * Filled once at class load by the static block below, which completes before any menu item
     * can be built.
     */
    static final String[] labels;

    static {
        labels = new String[5];
        labels[0] = decode("");
        labels[1] = decode("");
        labels[2] = decode("");
        labels[3] = decode("");
        labels[4] = decode("");
    }
}
