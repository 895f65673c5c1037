/*
 * Looks up UI message strings from a resource bundle, falling back to the upper-cased key when
 * lookup fails.
 */
package com.norsavia.datalinks.ui;

import java.util.ResourceBundle;

class LocaleData {

    static ResourceBundle messages = ResourceBundle.getBundle("com.norsavia.datalinks.ui.messages");

    public static String getMessage(String key) {
        try {
            return messages.getString(key);
        } catch(Exception ex) {
            return key.toUpperCase();
        }
    }
}
