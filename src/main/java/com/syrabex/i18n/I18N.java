/*
 * Holds message maps keyed by language code and emits them either as a script of
 * cpr.I18N.INSTANCE.setLocaleData calls or as a single JSON object. The Locale overloads reduce to
 * Locale.getLanguage(), so en_US and en_GB share one entry. The File and OutputStream overloads
 * encode as UTF-8 and delegate to the Writer overloads, which do the serialization.
 */
package com.syrabex.i18n;

import com.syrabex.XBConfig;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class I18N {
	/**
	 * The outer key is the language code and the inner map goes from message key to text. Setting
	 * a language again replaces its whole vocabulary.
	 */
	private Map<String, Map<String, String>> language = new HashMap<String, Map<String, String>>();
	private String currentLanguage;

	public I18N() {
	}

	public void setLanguage(Locale locale) {
		this.setLanguage(locale.getLanguage());
	}

	public void setLanguage(String language) {
		this.currentLanguage = language;
	}

	public void set(Locale locale, Map<String, String> vocabulary) {
		this.set(locale.getLanguage(), vocabulary);
	}

	public void set(String language, Map<String, String> vocabulary) {
		this.language.put(language, vocabulary);
	}

	public void remove(Locale locale) {
		this.language.remove(locale.getLanguage());
	}

	public void remove(String language) {
		this.language.remove(language);
	}

	public boolean isSupport(Locale language) {
		return this.isSupport(language.getLanguage());
	}

	public boolean isSupport(String language) {
		return this.language.containsKey(language);
	}

	public void writeScript(File file) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, false);
			this.writeScript(out);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void writeScript(OutputStream out) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
		this.writeScript(writer);
	}

	public void writeScript(Writer writer) throws IOException {
		// After the loop this holds the last language visited, which is used below when exactly
		// one language is registered.
		String language = null;

		Set<Map.Entry<String, Map<String, String>>> languageEntry = this.language.entrySet();
		for (Map.Entry<String, Map<String, String>> entry : languageEntry) {
			language = entry.getKey();
			Map<String, String> message = entry.getValue();
			JSONObject jsonMsg = new JSONObject(message);

			writer.write("cpr.I18N.INSTANCE.setLocaleData(\"");
			writer.write(language);
			writer.write("\", ");
			jsonMsg.write(writer);
			writer.write(");\n");
		}

		// Fallback when no language was set: the configured HTML language, otherwise the only
		// registered language if there is exactly one. With zero or several languages and no
		// configured value, no currentLanguage line is written. The chosen value is stored in the
		// field, so later calls reuse it.
		if (currentLanguage == null) {
			XBConfig instance = XBConfig.getInstance();
			String htmlLang = instance.getHtmlLang();
			if (htmlLang != null) {
				currentLanguage = htmlLang;
			} else {
				if (this.language.size() == 1) {
					currentLanguage = language; // 1개일경우 처리
				}
			}
		}
		if (currentLanguage != null) {
			writer.write("cpr.I18N.INSTANCE.currentLanguage = \"" + currentLanguage + "\";");
		}
		writer.flush();

	}

	public void writeJSON(File file) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, false);
			this.writeJSON(out);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void writeJSON(OutputStream out) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
		this.writeJSON(writer);
	}

	public void writeJSON(Writer writer) throws IOException {
		// Produces the whole nested map, such as {"en":{...},"fr":{...}}, without any
		// current-language entry.
		JSONObject jsonMsg = new JSONObject(this.language);
		jsonMsg.write(writer);
		writer.flush();
	}

}
