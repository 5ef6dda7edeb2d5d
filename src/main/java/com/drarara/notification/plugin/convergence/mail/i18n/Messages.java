package com.drarara.notification.plugin.convergence.mail.i18n;

import com.drarara.commons.util.i18n.LocalizationSupport;

import java.util.Locale;

public class Messages {
	private static final LocalizationSupport sLocalizationSupport;

	static {
		// The bundle base name must match the messages properties path, and lookup goes through
		// this class's own loader, so those files must be reachable from it.
		sLocalizationSupport = new LocalizationSupport("com.drarara.notification.plugin.convergence.mail.i18n.messages", Messages.class.getClassLoader());
	}

	/**
	 * Recherche le texte localisé corrspondant à la clé fournie.
	 *
	 * @param pKey la clé du texte à rechercher.
	 * @param pLocale le local à utiliser
	 * @return le texte localisé.
	 */
	public static String getString(String pKey, Locale pLocale) {
		// Passes an empty argument array instead of null, so keys without placeholders take the
		// same formatting path.
		return sLocalizationSupport.getMessage(pKey, new Object[0], pLocale);
	}

	/**
	 * Recherche le texte localisé correspondant à la clé fournie et le formate
	 * avec les arguments fournis.
	 *
	 * @param pKey la clé du texte à rechercher.
	 * @param pLocale le local à utiliser
	 * @param pArgs les arguments du texte.
	 * @return le texte localisé.
	 */
	public static String getString(String pKey, Locale pLocale, Object... pArgs) {
		// A call with no trailing arguments also gets an empty array here.
		return sLocalizationSupport.getMessage(pKey, pArgs, pLocale);
	}

}
