package com.sellalix.maduro.api.client.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Locale;

/**
 * Interceptor to add the configured language to the request
 */
public class LanguageInterceptor implements RequestInterceptor {

	private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";

	/**
	 * Return the language to be added to the request header
	 *
	 * @return Language
	 */
	public String getLanguage() {
		// Subclasses can override this to send a language other than the JVM default locale's.
		return Locale.getDefault().getLanguage();
	}

	@Override
	public void apply(RequestTemplate template) {

		String language = getLanguage();
		// An empty language, as from the root locale, adds no Accept-Language header.
		if (language == null || language.isEmpty()) {
			//Don't apply -> Return
			return;
		}

		template.header(ACCEPT_LANGUAGE_HEADER, getLanguage());

	}

}
