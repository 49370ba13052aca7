/*
 * Builds a JSON object from a report's fields. It puts "event" when the report has not failed, or
 * "error" when it has, and then "detail" and "timestamp". Along the way it steps two static
 * counters, and their parity decides between returning the object and throwing.
 */
package com.solretix.crypto;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorReport {
   // Internal counters; some of their parities end the call with a NullPointerException
   private static int stateCounter = 0;
   private static int stateSeed = 1;

   String source;
   String event;
   boolean failed;
   String error;
   String detail;
   String timestamp;

   public final JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
         int next;
         if (!failed) {
            json.put("event", event);
            next = stateCounter + 43;
         }
         else {
            int mixed = stateSeed + 59;
            stateCounter = mixed % 128;
            if (mixed % 2 != 0) {
               json.put("error", error);
               throw null;
            }
            json.put("error", error);
            next = stateCounter + 5;
         }
         stateSeed = next % 128;
         json.put("detail", detail);
         json.put("timestamp", timestamp);
         next = stateSeed + 19;
         stateCounter = next % 128;
         next = stateCounter + 29;
         stateSeed = next % 128;
         // Starting from counters 0 and 1, a non-failed call gives 43, then 62, then 91; 91 is
         // odd, so the object is returned.
         if (next % 2 != 0) {
            return json;
         }
         throw null;
      }
      catch (JSONException e) {
         return null;
      }
   }
}
