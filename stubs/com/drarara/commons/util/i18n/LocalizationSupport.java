// Stand-in for the maker's commons library (localization helper): only the members this plug-in calls.
package com.drarara.commons.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class LocalizationSupport
{
    private final String baseName;
    private final ClassLoader classLoader;

    public LocalizationSupport(final String baseName, final ClassLoader classLoader)
    {
        this.baseName = baseName;
        this.classLoader = classLoader;
    }

    public String getMessage(final String key, final Object[] args, final Locale locale)
    {
        final String pattern = ResourceBundle.getBundle(baseName, locale, classLoader).getString(key);
        return new MessageFormat(pattern, locale).format(args);
    }
}
