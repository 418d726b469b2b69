package HTTPClient.config;

import HTTPClient.ClassDetector;
import HTTPClient.HttpClientLoggerFactory;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.as.jmx.framework.annotations.Description;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

/**
 * A context provider that relies on JRF features.
 */
class JRFContextProvider implements ConfigurationContextProvider {

    /**
     * Class logger.
     */
    private static final Logger LOGGER = HttpClientLoggerFactory.getLogger(JRFContextProvider.class.getName());

    /**
     * The fully-qualified name of the class to use as detector of the JRF extended functionality implementation.
     */
    private static final String JRF_IMPLEMENTATION_CLASSNAME = "oracle.jrf.ServerPlatformSupport";

    /**
     * The fully-qualified name of the class to use as detector of the JMX implementation applicable for JRF.
     */
    private static final String JMX_IMPLEMENTATION_CLASSNAME = "oracle.as.jmx.framework.PortableMBeanFactory";

    /**
     * Detector for the JRF extended functionality implementation based on {@link #JRF_IMPLEMENTATION_CLASSNAME} class name.
     */
    private static final ClassDetector jrfImplementationDetector =
            new ClassDetector(JRF_IMPLEMENTATION_CLASSNAME);

    /**
     * Detector for the JMX implementation applicable for JRF based on {@link #JMX_IMPLEMENTATION_CLASSNAME} class name.
     */
    private static final ClassDetector jmxImplementationDetector =
            new ClassDetector(JMX_IMPLEMENTATION_CLASSNAME);

    /**
     * Initial map size for the {@link AppUndeployDetector} instances.
     */
    private static final int INIT_APP_UNDEPLOY_DETECTOR_MAP_SIZE = 100;

    /**
     * The {@link AppUndeployDetector} instances, keyed by the corresponding {@code contextId}.
     */
    private final Map<String,AppUndeployDetector> appUndeployDetectorMap =
            new HashMap<String,AppUndeployDetector>(INIT_APP_UNDEPLOY_DETECTOR_MAP_SIZE);

    /**
     * This returns null when the lookup fails. The only exception it throws comes from
     * checkAvailable.
     */
    @Override
    public String getContextId() {
        checkAvailable();

        String contextId = null;

        try {
            // doPrivileged lets the lookup run with this provider's own permissions, not those of
            // the calling code.
            contextId = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                @Override
                public String run() throws Exception {
                    ServerPlatformSupport helper = ServerPlatformSupportFactory.getInstance();
                    return helper.getApplicationIdentifier().getDisplayName();
                }
            });
        } catch (Exception e) {
            // The unwrapped cause is logged, because the wrapper adds nothing to the message.
            Exception e1 = e;
            if (e1 instanceof PrivilegedActionException) {
                e1 = ((PrivilegedActionException) e1).getException();
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE,
                        "Unable to read application runtime name for context id.", e1);
            }
        }
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, "Current reported context id \"{0}\".", contextId);
        }
        return contextId;
    }

    @Override
    public boolean isAvailable() {
        // Only the JRF class is checked here. JMX availability is checked separately, and only
        // when a listener is registered.
        return jrfImplementationDetector.isClassAvailable();
    }

    @Override
    public void registerContextRemovalListener(final ContextRemovalListener listener) {
        checkAvailable();

        if (null == listener) {
            throw new IllegalArgumentException("Unexpected null ContextRemovalListener");
        }
        // Without JMX the listener is dropped after a FINE log, so it is never notified.
        if (!jmxImplementationDetector.isClassAvailable()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "JMX is unavailable, unable to register ContextRemovalListener.");
            }
            return;
        }

        // This runs after checkAvailable, so it can only return null, never throw.
        final String contextId = getContextId();

        if (null == contextId) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Bad (null) context id, unable to register ContextRemovalListener.");
            }
            return;
        }

        //get the existing detector MBean for this context, or create and register a new one
        AppUndeployDetector detector;

        // The lookup, creation, registration and insertion all happen under one lock, so
        // concurrent calls for the same context id create at most one detector.
        synchronized(appUndeployDetectorMap) {
            detector = appUndeployDetectorMap.get(contextId);
            if (null == detector) {
                String mbeanName = null;

                try {
                    if (LOGGER.isLoggable(Level.FINEST)) {
                        LOGGER.log(Level.FINEST,
                                "Attempting to create and register MBean {0} for contextId=\"{1}\".",
                                new Object[]{AppUndeployDetectorMXBean.class.getName(), contextId});
                    }

                    // The class is resolved by the detector rather than referenced directly, so
                    // PortableMBeanFactory is loaded only after its presence has been confirmed.
                    PortableMBeanFactory portableMBeanFactory = (PortableMBeanFactory) jmxImplementationDetector.getResolvedClass().newInstance();
                    final MBeanServer platformMBeanServer = portableMBeanFactory.getMBeanServer();
                    ObjectName runtimeMBeanName =
                            portableMBeanFactory.translateObjectNameToGlobalNameSpace(
                            new ObjectName("com.oracle.HTTPClient.config:type=AppUndeployDetector,name=main"));

                    mbeanName = runtimeMBeanName.getCanonicalName();
                    // The detector is created before registration. If registration throws, it is
                    // dropped in the catch block and never reaches the map.
                    detector = new AppUndeployDetector(contextId, mbeanName);
                    final Object mbean =
                            portableMBeanFactory.createMBean(detector, AppUndeployDetectorMXBean.class);
                    // The map entry is added only after registration succeeds. A failure therefore
                    // leaves no entry, and a later call for the same context id tries again.
                    platformMBeanServer.registerMBean(mbean, runtimeMBeanName);
                    //no value was stored for this context id, as checked above under the same lock
                    appUndeployDetectorMap.put(contextId, detector);

                    if (LOGGER.isLoggable(Level.FINEST)) {
                        LOGGER.log(Level.FINEST,
                                "Successfully created and registered MBean named \"{0}\" for contextId \"{1}\".",
                                new Object[]{mbeanName, contextId});
                    }
                } catch (Exception e) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        final String msg = MessageFormat.format(
                                "Unable to create and register MBean {0} named \"{1}\" for contextId \"{2}\".",
                                AppUndeployDetectorMXBean.class.getName(),
                                mbeanName, contextId);
                        LOGGER.log(Level.FINE, msg, e);
                    }
                    detector = null;//the detector may already be set when registration failed
                }
            } else {
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST,
                            "Using existing MBean named \"{0}\" for contextId \"{1}\".",
                            new Object[]{detector.getMBeanName(), contextId});
                }
            }
        }//end of sync block

        // The listener is added outside the map lock. The detector guards its own list with a
        // separate lock.
        if (null != detector) {
            detector.addListener(listener);
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.log(Level.FINEST,
                        "Successfully registered ContextRemovalListener for contextId \"{0}\".", contextId);
            }
        } else {//must be null
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE,
                        "Unable to register ContextRemovalListener for contextId \"{0}\". No MBean available.",
                        contextId);
            }
        }
    }

    /**
     * The provider is unusable without the JRF class. Callers get an IllegalStateException rather
     * than a NoClassDefFoundError from deep inside a call.
     */
    private void checkAvailable() {
        if (!isAvailable()) {
            throw new IllegalStateException(
                    getClass().getName() + " is unavailable, since "
                    + JRF_IMPLEMENTATION_CLASSNAME + " is unavailable.");
        }
    }

    /**
     * MBean implementation that notifies the registered {@link #listeners} of the context removal
     * when it is deregistered.
     */
    private class AppUndeployDetector implements AppUndeployDetectorMXBean, MBeanRegistration {

        /**
         * The map key this detector removes on deregistration, and the value passed to each
         * listener.
         */
        private final String contextId;
        private final String mBeanName;

        /**
         * Initial capacity of the listeners list.
         */
        private static final int INIT_CAPACITY_LISTENERS_LIST = 4;

        /**
         * The registered listeners, guarded by synchronizing on the list itself.
         */
        private final ArrayList<ContextRemovalListener> listeners =
                new ArrayList<ContextRemovalListener>(INIT_CAPACITY_LISTENERS_LIST);

        /**
         * @param contextId the context id
         * @param mBeanName the MBean name
         */
        private AppUndeployDetector(final String contextId, final String mBeanName) {
            this.contextId = contextId;
            this.mBeanName = mBeanName;
        }

        //MBeanRegistration API////
        @Override
        public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
            return null;
        }

        @Override
        public void postRegister(Boolean registrationDone) {
        }

        @Override
        public void preDeregister() throws Exception {
        }

        /**
         * Deregistering the MBean is the signal that the context has been removed. Listeners are
         * notified first, and the map entry is removed afterwards.
         */
        @Override
        public void postDeregister() {
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.log(Level.FINEST,
                        "MBean named \"{0}\" in postDeregister, "
                        + "started notifying all ContextRemovalListener instances for contextId \"{1}\".",
                        new Object[]{getMBeanName(), contextId});
            }

            ArrayList<ContextRemovalListener> tempListeners;
            synchronized (listeners) {//do not allow the list to change
                // Listeners are called on a snapshot. This means no lock is held during callbacks,
                // and adding a listener concurrently does not break the iteration.
                tempListeners = (ArrayList<ContextRemovalListener>) listeners.clone();
            }
            //notify from the copy, outside the lock
            for (ContextRemovalListener listener : tempListeners) {
                // An exception from a listener propagates out of this method. In that case later
                // listeners are not called and the map entry below is not removed.
                listener.contextRemoved(contextId);
            }

            //Now remove the mapping for the context id.
            synchronized(appUndeployDetectorMap) {
                // Once the entry is removed, a later registration for the same context id creates
                // and registers a new detector.
                appUndeployDetectorMap.remove(contextId);
            }

            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.log(Level.FINEST,
                        "MBean named \"{0}\" in postDeregister, "
                        + "completed notifying all ContextRemovalListener instances for contextId \"{1}\".",
                        new Object[]{getMBeanName(), contextId});
            }
        }

        /**
         * A null listener is rejected here, as it is in registerContextRemovalListener.
         */
        private void addListener(final ContextRemovalListener listener) {
            if (null == listener) {
                throw new IllegalArgumentException("Unexpected null ContextRemovalListener.");
            }
            synchronized (listeners) {//do not allow the list to change
                // Duplicates are detected with equals, so a listener registered twice is notified
                // only once per removal.
                if (!listeners.contains(listener)) {//no duplicate listeners
                    listeners.add(listener);
                }
            }
        }

        private String getMBeanName() {
            return mBeanName;
        }
    }//end of class AppUndeployDetector

    /**
     * The MBean interface for the implementation instances of {@link AppUndeployDetector}.
     */
    @Description(resourceBundleBaseName = "HTTPClient.i18n.HTTPClientMessageBundle", resourceKey = "J2EE HTTPC-12012")
    private static interface AppUndeployDetectorMXBean {
    }
}
