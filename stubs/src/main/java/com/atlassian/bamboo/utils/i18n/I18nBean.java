/* Stand-in for Bamboo's API: the part of it that the plugin calls. */
package com.atlassian.bamboo.utils.i18n;

public interface I18nBean {
    String getText(String key);
}
