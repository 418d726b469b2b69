package HTTPClient.config;

import HTTPClient.AuthenticationSchemeRegistry;
import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationModule;
import HTTPClient.Cookie;
import HTTPClient.CookieModule;
import HTTPClient.DefaultAuthHandler;
import HTTPClient.HTTPClientSSLFactory;
import HTTPClient.HTTPConnection;
import HTTPClient.HttpClientLoggerFactory;
import HTTPClient.HttpURLConnection;
import HTTPClient.RedirectionModule;
import HTTPClient.SuppliedUPAuthHandler;
import HTTPClient.loadbalance.LoadBalanceProvider;
import HTTPClient.loadbalance.PropertyLoadBalanceProvider;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Declares the properties of this library that are designed for customization.</p>
 *
 * <p>Properties are declared in two nested classes:
 * <ol><li>{@link SysProp} for system properties.</li>
 * <li>{@link Prop} for mutable static properties.</li></ol>
 * </p>
 */
public final class HTTPClientProperties {

    /**
     * Used only on the failure path of newMutableStaticsProperty.
     */
    private static final Logger logger = HttpClientLoggerFactory.getLogger(HTTPClientProperties.class.getName());

    // <editor-fold defaultstate="collapsed" desc="System Properties Names">
    /**
     * Names of system properties that are read directly.
     */
    public static final class SysPropName {

        /**
         * These names are plain strings rather than SystemProperty instances, so they carry no
         * value type, default or initializer of their own.
         */
        public static final String SYSTEM_PROPERTIES_PROVIDER = "HTTPClient.config.systemPropertiesProvider";
        public static final String CONFIG_CONTEXT_PROVIDER = "HTTPClient.config.configContextProvider";

        public static final String LOG_LEVEL = "HTTPClient.log.level";
        public static final String ENABLE_VERBOSE_LOGGING = "HTTPClient.log.verbose";

        /**
         * Holder of name constants only, so it cannot be instantiated.
         */
        private SysPropName() {
        }
    }
    // </editor-fold>
    /**
     * <p>System properties, each with its name, value type, default value and optional initializer.</p>
     */
    public static final class SysProp {

        /**
         * Holder of property constants only, so it cannot be instantiated.
         */
        private SysProp() {
        }
        /**
         * System property to not use chunked transfer encoding for requests.
         */
        public static final SystemProperty DONT_CHUNK_REQUESTS = new SystemProperty(
                "HTTPClient.dontChunkRequests", Boolean.class, Boolean.FALSE, null, true);
        /**
         * System property to force the use of HTTP 1.0.
         */
        public static final SystemProperty FORCE_1_0 = new SystemProperty(
                "HTTPClient.forceHTTP_1.0", Boolean.class, Boolean.FALSE, null, true);
        /**
         * The property name differs from the field name, so search for
         * "HTTPClient.disable_pipelining" when looking for uses of the setting; the default is
         * false.
         */
        public static final SystemProperty NEVER_PIPELINE = new SystemProperty(
                "HTTPClient.disable_pipelining", Boolean.class, Boolean.FALSE, null, true);
        /**
         * System property to disable connection keep-alives.
         */
        public static final SystemProperty NO_KEEP_ALIVES = new SystemProperty(
                "HTTPClient.disableKeepAlives", Boolean.class, Boolean.FALSE, null, true);
        /**
         * Flag to indicate if streamed requests should be deferred.
         */
        public static final SystemProperty DEFER_STREAMED = new SystemProperty(
                "HTTPClient.deferStreamed", Boolean.class, Boolean.FALSE, null, true);
        /**
         * The default is false, so this setting must be turned on explicitly.
         */
        public static final SystemProperty ENABLE_NAGLE_ALGORITHM = new SystemProperty(
                "HTTPClient.Nagle", Boolean.class, Boolean.FALSE, null, true);
        /**
         * This uses the standard JVM "http.proxyHost" name, so a value set for java.net
         * connections applies here too; the default is null.
         */
        public static final SystemProperty PROXY_HOST = new SystemProperty(
                "http.proxyHost", String.class, null, null, true);
        /**
         * The default is -1 rather than null, so this Integer property always has a value, unlike
         * the host property beside it.
         */
        public static final SystemProperty PROXY_PORT = new SystemProperty(
                "http.proxyPort", Integer.class, -1, null, true);
        public static final SystemProperty SOCKS_HOST = new SystemProperty(
                "HTTPClient.socksHost", String.class, null, null, true);
        public static final SystemProperty SOCKS_PORT = new SystemProperty(
                "HTTPClient.socksPort", Integer.class, -1, null, true);
        /**
         * Like the two port properties, this defaults to -1 rather than null.
         */
        public static final SystemProperty SOCKS_VERSION = new SystemProperty(
                "HTTPClient.socksVersion", Integer.class, -1, null, true);
        /**
         * Socket idle timeout. Defaults to 60.
         */
        public static final SystemProperty SOCKET_IDLE_TIMEOUT = new SystemProperty(
                "HTTPClient.socket.idleTimeout", Integer.class, 60, null, false);
        /**
         * The default connect-timeout for socket connections. Defaults to zero.
         */
        public static final SystemProperty CONNECTION_TIMEOUT = new SystemProperty(
                "HTTPClient.socket.connectionTimeout", Integer.class, 0, null, false);
        /**
         * The default read-timeout for socket reads. Defaults to zero.
         */
        public static final SystemProperty SOCKET_READ_TIMEOUT = new SystemProperty(
                "HTTPClient.socket.readTimeout", Integer.class, 0, null, false);
        /**
         * Maximum number of authorization retries.
         */
        public static final SystemProperty MAXIMUM_AUTHORIZATION_RETRIES = new SystemProperty(
                "HTTPClient.authorization.MaxRetry", Integer.class, 4, null, true);
        /**
         * The default is false.
         */
        public static final SystemProperty DISABLE_EXECUTION_CONTEXT = new SystemProperty(
                "HTTPClient.disableExecutionContext", Boolean.class, Boolean.FALSE, null, true);
        /**
         * Flag to enable the stale socket check.
         */
        public static final SystemProperty ENABLE_STALE_SOCKET_CHECK = new SystemProperty(
                "HTTPClient.socket.staleCheck", Boolean.class, Boolean.FALSE, null, false);
        /**
         * Default NTLM domain name.
         */
        public static final SystemProperty DEFAULT_NTLM_DOMAIN_NAME = new SystemProperty(
                "HTTPClient.ntlm.defaultDomainName", String.class, "", null, true);
        /**
         * The default is an empty string with no initializer, so an empty value stays empty and is
         * not turned into null as with LOAD_BALANCE_PROVIDER.
         */
        public static final SystemProperty DEFAULT_HOSTNAME_VERIFIER = new SystemProperty(
                "HTTPClient.defaultHostnameVerifier", String.class, "", null, true);
        /**
         * The value is a '|' separated list of fully qualified class names, nine in the default,
         * in the order listed here.
         */
        public static final SystemProperty DEFAULT_MODULES =
                new SystemProperty("HTTPClient.Modules", String.class,
                "HTTPClient.RetryModule|HTTPClient.CookieModule|HTTPClient.RedirectionModule|HTTPClient.AuthorizationModule|HTTPClient.DefaultModule|HTTPClient.TransferEncodingModule|HTTPClient.ContentMD5Module|HTTPClient.ContentEncodingModule|HTTPClient.ExecutionContextModule",
                null, true);
        /**
         * System properties to define a set of hosts for which requests must not be proxied:
         *   "HTTPClient.nonProxyHosts"
         *   "http.nonProxyHosts".
         */
        public static final SystemProperty HTTPCLIENT_NON_PROXY_HOSTS = new SystemProperty(
                "HTTPClient.nonProxyHosts", String.class, null, null, true);
        /**
         * Both the library's own name and the standard JVM "http.nonProxyHosts" name are declared,
         * each as a separate property with a null default.
         */
        public static final SystemProperty HTTP_NON_PROXY_HOSTS = new SystemProperty(
                "http.nonProxyHosts", String.class, null, null, true);
        /**
         * The {@link LoadBalanceProvider} class name to use; an empty value is treated as null.
         */
        public static final SystemProperty LOAD_BALANCE_PROVIDER = new SystemProperty(
                "HTTPClient.loadbalance.loadBalanceProvider", String.class,
                null, new CommonPropertyInitializers.SetNull_ifEmptyString(), true);
        /**
         * The default load balance method.
         */
        public static final SystemProperty DEFAULT_LOAD_BALANCE_METHOD = new SystemProperty(
                "HTTPClient.loadbalance.defaultMethod", LoadBalanceProvider.LoadBalanceMethod.class,
                null, new PropertyLoadBalanceProvider.PropertyInitializer_DefaultLoadBalanceMethod(), true);
        /**
         * The load balance server clusters, read from properties with this name prefix.
         */
        public static final SystemProperty LOAD_BALANCE_SERVER_CLUSTERS = new SystemProperty(
                "HTTPClient.loadbalance.serverCluster.", //prefix!
                PropertyLoadBalanceProvider.List_LoadBalanceEndpoint.class,
                null, new PropertyLoadBalanceProvider.PropertyInitializer_LoadBalanceServerClusters(), true);
        /**
         * Authentication schemes, read from properties with this name prefix.
         */
        public static final SystemProperty AUTHENTICATION_SCHEMES = new SystemProperty(
                "HTTPClient.authenticationScheme.", //prefix!
                CommonCollectionWrappers.List_NVPair.class,
                null, new AuthenticationSchemeRegistry.PropertyInitializer_AuthenticationSchemes(), true);
        /**
         * Read-only list of cipher suites, parsed from a delimited string.
         */
        public static final SystemProperty JSSE_CIPHERSUITES = new SystemProperty(
                "https.cipherSuites", CommonCollectionWrappers.List_String.class,
                null, new CommonPropertyInitializers.SetReadOnlyStringList_fromDelimitedString(), true);

        //COOKIES//
        /**
         * Determines if the cookies will be saved.
         */
        public static final SystemProperty ENABLE_COOKIES_SAVE = new SystemProperty(
                "HTTPClient.cookies.save", Boolean.class, Boolean.FALSE, null, true);
        /**
         * Path to save the cookies.
         */
        public static final SystemProperty PERSISTED_COOKIES_PATH = new SystemProperty(
                "HTTPClient.cookies.jar", String.class,
                null, new CookieModule.PersistedCookiesPathPropertyInitializer(), true);
        /**
         * Hosts from which all cookies should be accepted.
         */
        public static final SystemProperty COOKIES_HOSTS_ACCEPT = new SystemProperty(
                "HTTPClient.cookies.hosts.accept", String.class, null, null, true);
        /**
         * Hosts from which all cookies should be rejected.
         */
        public static final SystemProperty COOKIES_HOSTS_REJECT = new SystemProperty(
                "HTTPClient.cookies.hosts.reject", String.class, null, null, true);
        /**
         * Extended non-standard top-level domains listing
         */
        public static final SystemProperty COOKIES_EXTENDED_TLDS = new SystemProperty(
                "HTTPClient.cookies.extendedTLDs", CommonCollectionWrappers.List_String.class, null,
                new Cookie.CookiesExtendedTLDsPropertyInitializer(), true);

        //HttpUrlConnection//
        public static final SystemProperty HTTPURLCONNECTION_ALLOWUI = new SystemProperty(
                "HTTPClient.HttpURLConnection.AllowUI", Boolean.class, Boolean.FALSE, null, true);
        /**
         * This is the standard JVM "http.agent" name, so a value set for the platform's own HTTP
         * client applies here too; the default is null.
         */
        public static final SystemProperty HTTP_AGENT = new SystemProperty(
                "http.agent", String.class, null, null, true);

        /**
         * Maximum number of cached connections. Defaults to 50.
         */
        public static final SystemProperty HTTPURLCONNECTION_MAX_CACHED_CONNECTIONS = new SystemProperty(
                "HTTPClient.HttpUrlConnection.maxCacheSize", Integer.class, 50, null, true);

        /**
         * Flag to not apply the timeout while reading the response body.
         */
        public static final SystemProperty DISABLE_TIMEOUT_FOR_RESPONSE_BODY = new SystemProperty(
                "HTTPClient.dontTimeoutRespBody", Boolean.class, Boolean.FALSE, null, true);
    }

    /**
     * <p>Mutable static definitions of {@link Property} instances.</p>
     */
    public static final class Prop {

        /**
         * Holder of property constants only, so it cannot be instantiated.
         */
        private Prop() {
        }

        /**
         * This is a typed list built by HTTPConnection's initializer, not a raw string like the
         * two non-proxy-hosts system properties.
         */
        public static final Property NON_PROXY_HOSTS = new Property("HTTPConnection.nonProxyHosts",
                CommonCollectionWrappers.List_String.class, null,
                new HTTPConnection.NonProxyHostsPropertyInitializer(), true);

        /**
         * Each property below is named after its class's getName(). For a nested class this is the
         * binary name, for example "HTTPClient.HTTPConnection$MutableStatics".
         */
        public static final Property HTTPCONNECTION_MUTABLE_STATICS = newMutableStaticsProperty(
                HTTPConnection.MutableStatics.class);

        public static final Property AUTHORIZATIONINFO_MUTABLE_STATICS = newMutableStaticsProperty(
                AuthorizationInfo.MutableStatics.class);

        public static final Property AUTHORIZATIONMODULE_MUTABLE_STATICS = newMutableStaticsProperty(
                AuthorizationModule.MutableStatics.class);

        public static final Property COOKIEMODULE_MUTABLE_STATICS = newMutableStaticsProperty(
                CookieModule.MutableStatics.class);

        public static final Property DEFAULTAUTHHANDLER_MUTABLE_STATICS = newMutableStaticsProperty(
                DefaultAuthHandler.MutableStatics.class);

        public static final Property HTTPCLIENTSSLFACTORY_MUTABLE_STATICS = newMutableStaticsProperty(
                HTTPClientSSLFactory.MutableStatics.class);

        public static final Property HTTPURLCONNECTION_MUTABLE_STATICS = newMutableStaticsProperty(
                HttpURLConnection.MutableStatics.class);

        public static final Property REDIRECTIONMODULE_MUTABLE_STATICS = newMutableStaticsProperty(
                RedirectionModule.MutableStatics.class);

        public static final Property SUPPLIEDUPAUTHHANDLER_MUTABLE_STATICS = newMutableStaticsProperty(
                SuppliedUPAuthHandler.MutableStatics.class);

    }

    /**
     * Static members only, so this class cannot be instantiated.
     */
    private HTTPClientProperties() {
    }

    /**
     * Helper method to create a mutable statics property, named after the given class
     * and initialized with a new instance of it.
     * @param mutableStaticsClass the mutable statics class.
     * @return the {@link Property} for the given class.
     */
    private static Property newMutableStaticsProperty(final Class mutableStaticsClass) {
        // This runs while the Prop class is being initialized, so any exception thrown here
        // surfaces as an ExceptionInInitializerError. Prop then cannot be used for the rest of the
        // class loader's life.
        try {
            // The check sits inside the try, so a null argument is also rethrown wrapped in the
            // RuntimeException below.
            if (null == mutableStaticsClass) {
                throw new IllegalArgumentException("Non-null mutableStaticsClass expected.");
            }

            // The initializer creates a new instance of the same class, so each MutableStatics
            // class must be instantiable by that initializer.
            return new Property(mutableStaticsClass.getName(), mutableStaticsClass, null,
                    new CommonPropertyInitializers.NewInstance(mutableStaticsClass), true);
        } catch (Exception e) {
            // With a null class, MessageFormat prints "null" in place of the class name.
            final String msg = MessageFormat.format("Unable to define the Property based on MutableStatics class {0}.",
                    mutableStaticsClass);
            // Only the logging depends on the level; the exception is always rethrown.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, msg, e);
            }
            throw new RuntimeException(msg, e);
        }
    }
}
