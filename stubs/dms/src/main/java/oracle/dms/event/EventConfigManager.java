/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Associates filters with destinations; an event goes to each destination whose filter accepts it. */
public class EventConfigManager {
    private final List<Object[]> associations = new CopyOnWriteArrayList<Object[]>();

    public void associateFilterWithDestination(Filter filter, Destination destination) {
        associations.add(new Object[] {filter, destination});
    }

    public void disassociateFilterAndDestination(String filterId, String destinationId) {
        remove(filterId, destinationId);
    }

    public void removeFilter(String filterId) {
        remove(filterId, null);
    }

    public void removeDestination(String destinationId) {
        remove(null, destinationId);
    }

    /** Removes the associations that match the ids given; a null id matches any. */
    private void remove(String filterId, String destinationId) {
        for (Object[] pair : associations) {
            if ((filterId == null || filterId.equals(((Filter) pair[0]).getId()))
                    && (destinationId == null || destinationId.equals(((Destination) pair[1]).getId()))) {
                associations.remove(pair);
            }
        }
    }

    void deliver(Event event) {
        for (Object[] pair : associations) {
            if (((Filter) pair[0]).applyFilter(event)) {
                ((Destination) pair[1]).handleEvent(event);
            }
        }
    }
}
