/*
 * Supplies the Spanish text for the client's messages as one fixed table of key/value pairs, which
 * is exposed to the MessageBundleBase superclass through the overridden getContents. Each key is
 * the string "J2EE HTTPC-" followed by a five-digit code, and each value is a
 * java.text.MessageFormat pattern whose numbered placeholders are filled from the arguments a
 * caller supplies when it formats the message. The table is a static final field built once during
 * class initialization and returned unchanged on every call. The class holds no other state, and
 * its methods need no particular call order.
 */
package HTTPClient.i18n;

/**
 * Adds nothing to MessageBundleBase beyond the message table and its accessor; the keys are
 * written out as string literals in the table rather than taken from the HTTPClientMessageID
 * interface. Translators should note that in MessageFormat a single apostrophe opens a quoted
 * section, so a lone apostrophe added to a value would print the placeholders after it literally
 * instead of substituting them; a literal apostrophe must be written as two.
 */
public class HTTPClientMessageBundle_es extends MessageBundleBase implements HTTPClientMessageID
{
  /**
   * Each inner row holds exactly two strings, the key first and the Spanish pattern second. Rows
   * are grouped by topic rather than sorted by code, so 00004 sits among the 010xx authorization
   * entries and 04020 comes before 04015. A doubled apostrophe prints one apostrophe, so ''{0}''
   * with argument abc prints 'abc' and '':'' prints ':'. In {1,number,0} the subpattern 0 drops
   * grouping, so 8080 prints as 8080. An embedded \n splits a Set-Cookie message over two lines,
   * and the spaces around OK belong to that label.
   */
  private static final Object[][] CONTENTS = new Object[][]
  {
    {"J2EE HTTPC-00000", "Éste es un mensaje utilizado para probar el sistema de grupos de mensajes de HTTPClient."},
    {"J2EE HTTPC-00001", "Cadena nula o vacía inesperada ''{0}''."},
    {"J2EE HTTPC-00002", "Objeto nulo inesperado ''{0}''."},
    {"J2EE HTTPC-00003", "El objeto ''{0}'' de la clase ''{1}'' no es una instancia de la clase ''{2}''."},
    {"J2EE HTTPC-01000", "No se ha podido registrar AuthenticationScheme integrado {0}."},
    {"J2EE HTTPC-01001", "No se ha podido registrar AuthenticationScheme {0} para el nombre del esquema {1}."},
    {"J2EE HTTPC-00004", "No se ha podido analizar el valor de cabecera: nombre={0}, valor=\"{1}\"."},
    {"J2EE HTTPC-01002", "No se han podido agregar credenciales NTLM. AuthorizationHandler no implementa la interfaz de AuthenticationSchemeRegistryHolder."},
    {"J2EE HTTPC-01003", "AuthorizationHandler no implementa la interfaz de AuthenticationSchemeRegistryHolder."},
    {"J2EE HTTPC-01004", "No se han podido agregar credenciales NTLM. No se ha encontrado AuthenticationScheme de NTLM en AuthenticationSchemeRegistry de AuthorizationHandler."},
    {"J2EE HTTPC-01005", "No se ha encontrado AuthenticationScheme de NTLM en AuthenticationSchemeRegistry de AuthorizationHandler. "},
    {"J2EE HTTPC-00005", "Código de estado de HTTP inesperado: {0}"},
    {"J2EE HTTPC-01006", "Formato de cabecera de autenticación incorrecto ''{0}'', se esperaba \",\" en la posición {1}."},
    {"J2EE HTTPC-01007", "Formato de cabecera de autenticación incorrecto ''{0}'', EOL inesperado después del elemento en la posición {1}."},
    {"J2EE HTTPC-01008", "Formato de cabecera de autenticación incorrecto ''{0}'', se esperaba un elemento en la posición {1}."},
    {"J2EE HTTPC-01009", "Formato de cabecera de autenticación incorrecto ''{0}'', no se ha encontrado el cierre <\"> de la cadena entrecomillada en la posición {1}."},
    {"J2EE HTTPC-01010", "AuthM: Manejando comprobación de autorización diferida."},
    {"J2EE HTTPC-01011", "AuthM: Enviando solicitud con autorización = \"{0}\"."},
    {"J2EE HTTPC-01012", "AuthM: Enviando solicitud con autorización de proxy = \"{0}\"."},
    {"J2EE HTTPC-01013", "AuthM: Enviando autorización de proxy \"{0}\" de forma preventiva."},
    {"J2EE HTTPC-01014", "AuthM: Enviando autorización \"{0}\" de forma preventiva."},
    {"J2EE HTTPC-01015", "AuthM: El servidor ha rechazado la información de autorización proporcionada {0} veces, abortando la solicitud."},
    {"J2EE HTTPC-01016", "AuthM: Estado {0} no tratado; la solicitud tiene un flujo de salida."},
    {"J2EE HTTPC-01017", "AuthM: Difiriendo el manejo del estado {0} debido a un uso de un flujo de salida."},
    {"J2EE HTTPC-01018", "AuthM: Manejando el estado: {0} \"{1}\"."},
    {"J2EE HTTPC-01019", "AuthM: Reenviando solicitud con autorización \"{0}\"."},
    {"J2EE HTTPC-01020", "AuthM: Reenviando solicitud con autorización de proxy \"{0}\"."},
    {"J2EE HTTPC-01021", "AuthM: Ningún estado manejado {0} porque no se ha encontrado ninguna información de autorización."},
    {"J2EE HTTPC-01022", "AuthM: Se han analizado las comprobaciones {0}:"},
    {"J2EE HTTPC-01023", "AuthM: Comprobación {0}"},
    {"J2EE HTTPC-01024", "Falta la cabecera WWW-Authenticate."},
    {"J2EE HTTPC-01025", "Falta la cabecera Proxy-Authenticate."},
    {"J2EE HTTPC-00006", "El buffer está lleno"},
    {"J2EE HTTPC-00007", "Se ha encontrado un EOF prematuro"},
    {"J2EE HTTPC-00008", "Se han calculado {0} bytes pero se han escrito {1} bytes."},
    {"J2EE HTTPC-00009", "No se pueden manejar longitudes de fragmentos mayores que {0}: {1} > {0}"},
    {"J2EE HTTPC-00010", "EOF prematuro al leer el fragmento; se esperaban: {0} bytes, se han recibido: {1} bytes"},
    {"J2EE HTTPC-00011", "Error en formato de pie de página: no se ha encontrado '':'' en ''{0}''."},
    {"J2EE HTTPC-00012", "EOF prematuro al leer la longitud del fragmento."},
    {"J2EE HTTPC-00013", "No se ha encontrado la longitud de fragmento válida: ''{0}''."},
    {"J2EE HTTPC-00014", "Falta el elemento ''{0}'' en ''{1}''."},
    {"J2EE HTTPC-02000", "Valor q no válido para \"*\" en la cabecera Accept:Encoding. {0}"},
    {"J2EE HTTPC-02001", "ContentEncMod:   Transfiriendo gzip-input-stream"},
    {"J2EE HTTPC-02002", "ContentEncMod:   Transfiriendo inflater-input-stream"},
    {"J2EE HTTPC-02003", "ContentEncMod:   Transfiriendo uncompress-input-stream"},
    {"J2EE HTTPC-02004", "ContentEncMod:   Ignorando el elemento \"identity\""},
    {"J2EE HTTPC-02005", "ContentEncMod:   Codificación de contenido \"{0}\" desconocida."},
    {"J2EE HTTPC-03000", "ContentMD5Mod: Resumen recibido: \"{0}\"  - transfiriendo md5-check-stream"},
    {"J2EE HTTPC-03001", "ContentMD5Mod: Esperando resumen en final - transfiriendo md5-check-stream"},
    {"J2EE HTTPC-03002", "No coincidencia de MD5-Digest: Se esperaba ''{0}'', pero se calculó ''{1}''."},
    {"J2EE HTTPC-03003", "ContentMD5Mod: Hash verificado correctamente"},
    {"J2EE HTTPC-04000", "Cookie: Falta el nombre"},
    {"J2EE HTTPC-04001", "Cookie: Falta el valor"},
    {"J2EE HTTPC-04002", "Cookie: Falta el dominio"},
    {"J2EE HTTPC-04003", "Cookie: Falta la ruta de acceso"},
    {"J2EE HTTPC-04004", "Cabecera Set-Cookie errónea: ''{0}''\nNo se ha encontrado ''='' para el elemento que empieza en la posición {1}."},
    {"J2EE HTTPC-04005", "Cabecera Set-Cookie errónea: ''{0}''\nSe esperaba '';'' o '','' en la posición {1}."},
    {"J2EE HTTPC-04006", "Cookie: Cabecera Set-Cookie errónea: \"{0}\".\nNo se ha encontrado ningún signo de igual (=) para el elemento que se inicia en la posición {1}."},
    {"J2EE HTTPC-04007", "Cookie: Ignorando cookie: {0}"},
    {"J2EE HTTPC-04008", "Cookie: Cabecera Set-Cookie errónea: \"{0}\", fecha no válida \"{1}\""},
    {"J2EE HTTPC-04009", "Cabecera Set-Cookie errónea: ''{0}'', Max-Age ''{1}'' negativo."},
    {"J2EE HTTPC-04010", "Cabecera Set-Cookie errónea: ''{0}'', Max-Age ''{1}'' no es un número."},
    {"J2EE HTTPC-04011", "Cookie: Cabecera Set-Cookie errónea: \"{0}\", el dominio está vacío: Ignorando dominio."},
    {"J2EE HTTPC-04012", "Cookie: Cabecera Set-Cookie errónea: \"{0}\", el dominio actual \"{1}\" no coincide con el valor \"{2}\" analizado proporcionado."},
    {"J2EE HTTPC-04013", "Cookie: Cabecera Set-Cookie errónea: \"{0}\", el atributo de dominio \"{1}\"  no es .local y no tiene al menos dos puntos."},
    {"J2EE HTTPC-04014", "Cookie: Cabecera Set-Cookie errónea: \"{0}\", el atributo de dominio \"{1}\"  está situado en un nivel inferior al dominio actual {2}."},
    {"J2EE HTTPC-04020", "Cookie: El TLD \"{0}\" no empieza por \".\", por lo que se ha eliminado de los TLD ampliados."},
    {"J2EE HTTPC-04015", "Cookie2: Cabecera Set-Cookie2 errónea: \"{0}\", la ruta de acceso \"{1}\" no es un prefijo de la URI de solicitud \"{2}\"."},
    {"J2EE HTTPC-04016", "Cookie2: Cabecera Set-Cookie2 errónea: \"{0}\", el dominio \"{1}\" no es \".local\" y no contiene dos \".\"s."},
    {"J2EE HTTPC-04017", "Cookie2: Cabecera Set-Cookie2 errónea: \"{0}\", el dominio \"{1}\" no coincide con el host actual \"{2}\"."},
    {"J2EE HTTPC-04018", "Cookie2: Cabecera Set-Cookie2 errónea: \"{0}\", el dominio \"{1}\" está situado a más de un punto (.) del host \"{2}\"."},
    {"J2EE HTTPC-04019", "Cookie2: Cabecera Set-Cookie2 errónea: \"{0}\", la lista de puertos no incluye el puerto actual {1}."},
    {"J2EE HTTPC-11000", "Introduzca el nombre de usuario y la contraseña para el servidor SOCKS en el host"},
    {"J2EE HTTPC-11001", "{0}"},
    {"J2EE HTTPC-11002", "Método de Autenticación: Nombre de usuario/Contraseña"},
    {"J2EE HTTPC-11003", "Introduzca el nombre de usuario y la contraseña para el dominio ''{0}''"},
    {"J2EE HTTPC-11004", "en el host {0}:{1,number,0}"},
    {"J2EE HTTPC-11005", "Esquema de Autenticación: {0}"},
    {"J2EE HTTPC-11006", "Solicitud de Autorización"},
    {"J2EE HTTPC-11007", "Usuario:"},
    {"J2EE HTTPC-11008", "Contraseña:"},
    {"J2EE HTTPC-11009", "  OK  "},
    {"J2EE HTTPC-11010", "Limpiar"},
    {"J2EE HTTPC-11011", "Cancelar"},
    {"J2EE HTTPC-11100", "Introduzca el nombre de usuario y la contraseña para el servidor SOCKS en el host {0}"},
    {"J2EE HTTPC-11101", "Método de Autenticación: Nombre de usuario/Contraseña"},
    {"J2EE HTTPC-11102", "Introduzca el nombre de usuario y la contraseña para el dominio ''{0}'' en el host {1}:{2,number,0}"},
    {"J2EE HTTPC-11103", "Esquema de Autenticación: {0}"},
    {"J2EE HTTPC-11104", "Usuario: "},
    {"J2EE HTTPC-11105", "Contraseña: "},
    {"J2EE HTTPC-11200", "Definir Solicitud de Cookie"},
    {"J2EE HTTPC-11201", "El servidor desea definir la siguiente cookie:"},
    {"J2EE HTTPC-11202", "Nombre=Valor:"},
    {"J2EE HTTPC-11203", "Dominio:"},
    {"J2EE HTTPC-11204", "Ruta de Acceso:"},
    {"J2EE HTTPC-11205", "Vence:"},
    {"J2EE HTTPC-11206", "Puertos:"},
    {"J2EE HTTPC-11207", "Esta cookie sólo se enviará mediante conexiones seguras"},
    {"J2EE HTTPC-11208", "Esta cookie se desechará al final de la sesión"},
    {"J2EE HTTPC-11209", "Comentario:"},
    {"J2EE HTTPC-11210", "Aceptar"},
    {"J2EE HTTPC-11211", "Rechazar"},
    {"J2EE HTTPC-11212", "Aceptar/rechazar todas las cookies de un host o dominio:"},
    {"J2EE HTTPC-11213", "Host/Dominio:"},
    {"J2EE HTTPC-11214", "los dominios se caracterizan por un punto final (''.'');"},
    {"J2EE HTTPC-11215", "un cadena vacía coincide con todos los hosts"},
    {"J2EE HTTPC-11216", "Aceptar Todo"},
    {"J2EE HTTPC-11217", "Rechazar Todo"},
    {"J2EE HTTPC-11218", "nunca"},
    {"J2EE HTTPC-11219", "Para obtener más información sobre esta cookie, consulte: {0}"},
    {"J2EE HTTPC-12000", "Definiendo el máximo de reintentos de autorización en {0}."},
    {"J2EE HTTPC-05000", "Estado {0} {1} no tratado porque se ha excedido el número máximo de reintentos."},
    {"J2EE HTTPC-05001", "IOE está cerrando InputStream para el estado 411: {0}"},
    {"J2EE HTTPC-00015", "No se ha podido leer la respuesta para method={0}, path+query=\"{1}\"."},
    {"J2EE HTTPC-00016", "No se ha podido leer la respuesta para hashcode={0} de flujo de entrada."},
    {"J2EE HTTPC-00017", "Socks: Fallo de solicitud V4: {0}"},
    {"J2EE HTTPC-12001", "''{0}'' está activado"},
    {"J2EE HTTPC-12002", "''{0}'' está desactivado"},
    {"J2EE HTTPC-12003", "Versión: {0}"},
    {"J2EE HTTPC-12004", "Activando manejo diferido de respuestas en solicitudes de flujo."},
    {"J2EE HTTPC-12005", "Definiendo timeout de inactividad de socket en {0} segundos."},
    {"J2EE HTTPC-12010", "Definiendo timeout de conexión de socket en {0} milisegundos"},
    {"J2EE HTTPC-12011", "Definiendo timeout de lectura de socket en {0} milisegundos"},
    {"J2EE HTTPC-12006", "Se ha agregado el módulo {0}."},
    {"J2EE HTTPC-12007", "Agregando módulo {0} a la lista {1}."},
    {"J2EE HTTPC-12008", "Eliminando el módulo {0} de la lista {1}."},
    {"J2EE HTTPC-12009", "Se ha definido el proxy HTTP por defecto en {0}:{1,number,0}."},
    {"J2EE HTTPC-09000", "La instancia HTTPConnection {0} tiene la fragmentación activada: {1}."},
    {"J2EE HTTPC-09001", "La instancia HTTPConnection {0} tiene el tamaño del fragmento definido en {1}."},
    {"J2EE HTTPC-12012", "Se utiliza internamente para mantener HTTPClient."},
  };
  
  /**
   * Returns the table itself rather than a copy, so every call yields the same array object.
   * Anything that modifies an inner row through this reference changes the text seen by every
   * other holder of that reference, because no defensive copy is made here.
   */
  @Override
  protected Object[][] getContents()
  {
    // CONTENTS is final and assigned in its declaration, so this never returns null and never
    // varies between calls. For example, if the value for "J2EE HTTPC-12009" is formatted with
    // MessageFormat and the arguments proxy and 3128, then {0} takes the host and {1,number,0}
    // prints the port without grouping. The result is "Se ha definido el proxy HTTP por defecto en
    // proxy:3128."
    return CONTENTS;
  }
}
