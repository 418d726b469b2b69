/*
 * Stand-in for a WebLogic server as its applications see it through its runtime MBeans (a plain
 * replacement, not WebLogic): RuntimeService (ServerName, ServerRuntime), the ServerRuntime (listen
 * address and ports), and one JDBCDataSourceRuntime per connection pool and one
 * JMSDestinationRuntime per JMS destination, with the attributes the agent reads. The pools and
 * destinations are real: a pool hands out a fixed number of connections and makes the others wait,
 * a destination holds the messages sent to it until they are received; runLoad() keeps clients busy
 * on them so that their counts move. start() registers the MBeans in the platform MBean server.
 */
package stubs.weblogic;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class WeblogicServer {

    public interface RuntimeServiceMXBean {
        String getServerName();

        ObjectName getServerRuntime();
    }

    public interface ServerRuntimeMXBean {
        String getListenAddress();

        int getListenPort();

        boolean isListenPortEnabled();

        int getSSLListenPort();

        boolean isSSLListenPortEnabled();
    }

    public interface JDBCDataSourceRuntimeMXBean {
        int getWaitingForConnectionCurrentCount();

        long getWaitingForConnectionTotal();

        long getWaitingForConnectionSuccessTotal();

        int getActiveConnectionsCurrentCount();

        long getReserveRequestCount();
    }

    public interface JMSDestinationRuntimeMXBean {
        long getMessagesCurrentCount();

        long getMessagesReceivedCount();

        long getBytesReceivedCount();

        String getDestinationType();

        ObjectName getParent();
    }

    private final String name;
    private final ServerRuntimeMXBean serverRuntime;
    private final List<DataSource> dataSources = new ArrayList<DataSource>();
    private final List<Destination> destinations = new ArrayList<Destination>();
    private final List<ObjectName> registered = new ArrayList<ObjectName>();

    public WeblogicServer(String name, final String listenAddress, final int listenPort, final boolean listenPortEnabled,
            final int sslListenPort, final boolean sslListenPortEnabled) {
        this.name = name;
        this.serverRuntime = new ServerRuntimeMXBean() {
            public String getListenAddress() {
                return listenAddress;
            }

            public int getListenPort() {
                return listenPort;
            }

            public boolean isListenPortEnabled() {
                return listenPortEnabled;
            }

            public int getSSLListenPort() {
                return sslListenPort;
            }

            public boolean isSSLListenPortEnabled() {
                return sslListenPortEnabled;
            }
        };
    }

    /** A connection pool of this server with the given number of connections. */
    public DataSource addDataSource(String dataSourceName, int capacity) {
        DataSource ds = new DataSource(dataSourceName, capacity);
        dataSources.add(ds);
        return ds;
    }

    /** A destination ("Queue" or "Topic") of the JMS server jmsServer, which runs on this server. */
    public Destination addDestination(String jmsServer, String destinationName, String type) throws Exception {
        Destination d = new Destination(destinationName, type,
                new ObjectName("com.bea:ServerRuntime=" + name + ",Name=" + jmsServer + ",Type=JMSServerRuntime"));
        destinations.add(d);
        return d;
    }

    /** Registers the runtime MBeans in the platform MBean server. */
    public void start() throws Exception {
        final ObjectName runtimeName = new ObjectName("com.bea:Name=" + name + ",Type=ServerRuntime");
        register("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean",
                new RuntimeServiceMXBean() {
                    public String getServerName() {
                        return name;
                    }

                    public ObjectName getServerRuntime() {
                        return runtimeName;
                    }
                });
        register(runtimeName.toString(), serverRuntime);
        for (DataSource ds : dataSources) {
            register("com.bea:ServerRuntime=" + name + ",Name=" + ds.name + ",Type=JDBCDataSourceRuntime", ds);
        }
        for (Destination d : destinations) {
            register("com.bea:ServerRuntime=" + name + ",Name=" + d.name + ",Type=JMSDestinationRuntime", d);
        }
    }

    /** Unregisters what start() registered. */
    public void stop() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName on : registered) {
            mbs.unregisterMBean(on);
        }
        registered.clear();
    }

    private void register(String objectName, Object bean) throws Exception {
        ObjectName on = new ObjectName(objectName);
        ManagementFactory.getPlatformMBeanServer().registerMBean(bean, on);
        registered.add(on);
    }

    /**
     * Daemon threads as the server's applications: per pool two clients more than it has
     * connections, each reserving a connection, holding it a while and releasing it; per destination
     * a producer sending messages of 100 to 2000 bytes and a consumer receiving them a little faster.
     */
    public void runLoad() {
        for (final DataSource ds : dataSources) {
            for (int i = 0; i < ds.capacity + 2; i++) {
                daemon(ds.name + " client " + i, new Runnable() {
                    public void run() {
                        while (pause(800)) {
                            ds.reserve();
                            pause(800);
                            ds.release();
                        }
                    }
                });
            }
        }
        for (final Destination d : destinations) {
            daemon(d.name + " producer", new Runnable() {
                public void run() {
                    while (pause(1000)) {
                        d.send(new byte[100 + ThreadLocalRandom.current().nextInt(1900)]);
                    }
                }
            });
            daemon(d.name + " consumer", new Runnable() {
                public void run() {
                    while (pause(900)) {
                        d.receive();
                    }
                }
            });
        }
    }

    private static void daemon(String threadName, Runnable r) {
        Thread t = new Thread(r, "WebLogic stand-in " + threadName);
        t.setDaemon(true);
        t.start();
    }

    /** Sleeps up to maxMillis; false once interrupted. */
    private static boolean pause(int maxMillis) {
        try {
            Thread.sleep(ThreadLocalRandom.current().nextInt(maxMillis));
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** A connection pool: reserve() takes a connection, waiting while all are in use. */
    public static class DataSource implements JDBCDataSourceRuntimeMXBean {
        final String name;
        final int capacity;
        private final Semaphore connections;
        private final AtomicInteger waiting = new AtomicInteger();
        private final AtomicLong waited = new AtomicLong();
        private final AtomicLong waitedAndGot = new AtomicLong();
        private final AtomicLong reserves = new AtomicLong();

        DataSource(String name, int capacity) {
            this.name = name;
            this.capacity = capacity;
            this.connections = new Semaphore(capacity, true);
        }

        public void reserve() {
            reserves.incrementAndGet();
            if (connections.tryAcquire()) {
                return;
            }
            waiting.incrementAndGet();
            waited.incrementAndGet();
            connections.acquireUninterruptibly();
            waiting.decrementAndGet();
            waitedAndGot.incrementAndGet();
        }

        public void release() {
            connections.release();
        }

        public int getWaitingForConnectionCurrentCount() {
            return waiting.get();
        }

        public long getWaitingForConnectionTotal() {
            return waited.get();
        }

        public long getWaitingForConnectionSuccessTotal() {
            return waitedAndGot.get();
        }

        public int getActiveConnectionsCurrentCount() {
            return capacity - connections.availablePermits();
        }

        public long getReserveRequestCount() {
            return reserves.get();
        }
    }

    /** A JMS destination: holds the messages sent to it until they are received. */
    public static class Destination implements JMSDestinationRuntimeMXBean {
        final String name;
        private final String type;
        private final ObjectName parent;
        private final ConcurrentLinkedQueue<byte[]> messages = new ConcurrentLinkedQueue<byte[]>();
        private final AtomicLong received = new AtomicLong();
        private final AtomicLong bytes = new AtomicLong();

        Destination(String name, String type, ObjectName parent) {
            this.name = name;
            this.type = type;
            this.parent = parent;
        }

        public void send(byte[] message) {
            received.incrementAndGet();
            bytes.addAndGet(message.length);
            messages.add(message);
        }

        /** The oldest message, or null when none is held. */
        public byte[] receive() {
            return messages.poll();
        }

        public long getMessagesCurrentCount() {
            return messages.size();
        }

        public long getMessagesReceivedCount() {
            return received.get();
        }

        public long getBytesReceivedCount() {
            return bytes.get();
        }

        public String getDestinationType() {
            return type;
        }

        public ObjectName getParent() {
            return parent;
        }
    }
}
