/*
 * Stands in for the application server handling requests: each request runs on the calling thread
 * through the DMS stand-in (DMSContextManager.startRequest/endRequest set the thread's execution
 * context and fire the START/STOP events), as the server's DMS does for an HTTP request.
 * Usage: stubs.dms.RequestHost [requests (100)] [milliseconds each (50)]
 */
package stubs.dms;

import java.lang.reflect.Proxy;

import oracle.dms.context.DMSContextManager;

public class RequestHost {
    public static void main(String[] args) throws Exception {
        int requests = args.length > 0 ? Integer.parseInt(args[0]) : 100;
        long ms = args.length > 1 ? Long.parseLong(args[1]) : 50;
        for (int i = 1; i <= requests; i++) {
            Object request = request("/request/" + i);
            Object context = DMSContextManager.startRequest(request);
            byte[] work = null;
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(5)) {
                work = new byte[4096];
            }
            DMSContextManager.endRequest(request);
            System.out.println("request " + i + " done: " + context + " (" + work.length + " bytes of work)");
        }
    }

    /** An HTTP request whose URI is the one given (the agent reads getRequestURI). */
    static Object request(final String uri) throws ClassNotFoundException {
        Class<?> type = Class.forName("javax.servlet.http.HttpServletRequest");
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("getRequestURI") || method.getName().equals("toString") ? uri : null);
    }
}
