/*
 * Checks both outputs of I18N for one locale. writeScript emits a setLocaleData call followed by
 * the current language, and writeJSON emits a map of locale to messages. Quotes inside a message
 * are escaped with backslashes in both outputs.
 */
package com.syrabex.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.syrabex.ui.PageGeneratorTest;

class I18NTest {

	@Test
	void writesLocaleDataAndFallsBackToHtmlLang() throws IOException {
		// The running web app supplies the current language, "ko", that the script ends with.
		PageGeneratorTest.startWebApp();
		I18N i18n = new I18N();
		i18n.set("en", Collections.singletonMap("hello", "Hello \"you\""));

		StringWriter script = new StringWriter();
		i18n.writeScript(script);
		assertEquals("cpr.I18N.INSTANCE.setLocaleData(\"en\", {\"hello\":\"Hello \\\"you\\\"\"});\n"
				+ "cpr.I18N.INSTANCE.currentLanguage = \"ko\";", script.toString());

		StringWriter json = new StringWriter();
		i18n.writeJSON(json);
		assertEquals("{\"en\":{\"hello\":\"Hello \\\"you\\\"\"}}", json.toString());
	}
}
