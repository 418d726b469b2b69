/*
 * Passes a DMS event to its destination only when the event's source type is one of those given at
 * construction. The constructor builds a bitmask from the source types' ordinals. It also asks
 * EventType for the matching event types, which getEventTypesOfInterest returns. applyFilter then
 * tests one bit per event.
 */
package zenteto.dms;

import oracle.dms.event.Event;
import oracle.dms.event.EventSourceType;
import oracle.dms.event.EventType;
import oracle.dms.event.Filter;

public class JvmdEventSourceTypeFilter implements Filter {
   private EventType[] mEventTypes;
   private int mSourceTypeBits;
   private String mName;
   private String mId;

   public JvmdEventSourceTypeFilter(String name, String id, EventSourceType[] eventSourceTypes) {
      mName = name;
      mId = id;
      mEventTypes = EventType.getEventTypesForSourceTypes(eventSourceTypes);

      for(EventSourceType eventSourceType : eventSourceTypes) {
         // Each type sets the bit at its ordinal. For example, ordinals 1 and 3 give 0b1010 (10),
         // and a duplicate entry sets the same bit again.
         mSourceTypeBits |= 1 << eventSourceType.ordinal();
      }

   }

   public boolean applyFilter(Event event) {
      // For an event of ordinal 2, 1 << 2 is 4, and 4 & 10 is 0, so the event is rejected.
      return (1 << event.getSourceType().ordinal() & mSourceTypeBits) != 0;
   }

   public boolean needsContext() {
      return false;
   }

   public EventType[] getEventTypesOfInterest() {
      return mEventTypes;
   }

   @Override
   public String getId() {
      return mId;
   }

   public String getName() {
      return mName;
   }

   public boolean willDiscriminateAgainstNounType(String paramString) {
      return false;
   }
}
