/*
 * Builds one shared map of three popup texts when the first getInstance call creates the instance,
 * choosing Korean or English from the default locale at that moment.
 */
package com.igaworks.liveops.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The popup's own texts, in Korean on a Korean device and in English elsewhere. */
public class LanguageUtil {

	private static LanguageUtil instance;
	private final Map<String, String> messages = new HashMap<String, String>();

	private LanguageUtil() {
		setMessageByLocale();
	}

	/**
	 * The context is not used; the lock keeps two first callers from building two instances.
	 */
	public static synchronized LanguageUtil getInstance(Context context) {
		if (instance == null) instance = new LanguageUtil();
		return instance;
	}

	/**
	 * Calling it again after a locale change overwrites the three texts in place.
	 */
	public void setMessageByLocale() {
		boolean ko = "ko".equals(Locale.getDefault().getLanguage());
		messages.put("not_show_today_anymore", ko ? "오늘 하루 보지 않기" : "Don't show again today");
		messages.put("Land_btn_text", ko ? "바로가기" : "Go");
		messages.put("close_btn_text", ko ? "닫기" : "Close");
	}

	/**
	 * Any key other than the three set above gives null.
	 */
	public String getMessageByLocale(String key) {
		return messages.get(key);
	}
}
