/*
 * Gets a ready-made mail Session from JNDI instead of building one, and keeps an optional password
 * that decides whether the base class logs in before sending.
 */
package com.drarara.notification.plugin.convergence.mail;

import com.google.common.base.Strings;
import com.drarara.commons.util.jndi.LookupUtil;
import com.drarara.notifications.server.NotificationServerSetupInfo;

import jakarta.annotation.Nullable;
import jakarta.mail.Session;

import javax.naming.Context;
import javax.naming.InitialContext;

public class JeeNotificationServer extends AbstractMailNotificationServer
{
    private static final String PARAM_PASSWORD = "password"; //$NON-NLS-1$
    private static final String PARAM_JNDI_URL = "PARAM_JNDI_URL"; //$NON-NLS-1$

    @Nullable
    private String password;

    /**
     * Looks up the Session under the name given in PARAM_JNDI_URL. The naming context is closed in
     * every case, and any lookup or cast failure surfaces as RuntimeException.
     */
    @Override
    protected Session initialize(final NotificationServerSetupInfo infos)
    {
        this.password = infos.getPropertyValue(PARAM_PASSWORD);
        try {
            final Context initCtx = new InitialContext();
            try {
                return (Session) LookupUtil.lookup(initCtx, infos.getPropertyValue(PARAM_JNDI_URL));
            }  finally {
                initCtx.close();
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @Override
    protected String getPassword() {
        return this.password;
    }

    /**
     * Logs in only when a non-empty password was configured; the user name then comes from the
     * session or from the sender address.
     */
    @Override
    protected boolean authenticate() {
        return !Strings.isNullOrEmpty(password);
    }

}
