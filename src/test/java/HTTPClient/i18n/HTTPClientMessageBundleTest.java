/*
 * Loads the Spanish HTTPClient message bundle and checks that message keys resolve to their
 * Spanish texts. It also checks that MessageFormat fills the {0} placeholder with the given
 * argument.
 */
package HTTPClient.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class HTTPClientMessageBundleTest {

	@Test
	void spanishTextByKey() {
		ResourceBundle es = ResourceBundle.getBundle("HTTPClient.i18n.HTTPClientMessageBundle", new Locale("es"));
		assertEquals("Código de estado de HTTP inesperado: {0}", es.getString("J2EE HTTPC-00005"));
		assertEquals("Cadena nula o vacía inesperada 'host'.",
				MessageFormat.format(es.getString("J2EE HTTPC-00001"), "host"));
	}
}
