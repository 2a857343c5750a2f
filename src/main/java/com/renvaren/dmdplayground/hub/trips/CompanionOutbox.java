package com.renvaren.dmdplayground.hub.trips;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * CompanionOutbox.java
 * <p>
 * Queue of outgoing companion events backed by a {@link TripRecorder} file
 * ({@code companion_outbox.txt}). Each queued event gets a {@code cid}
 * (client-generated id) unless it already has one.
 */
public final class CompanionOutbox {
   public final TripRecorder outbox;

   public static enum DeliveryStatus {
      DONE,
      RETRY,
      RETRY_LATER,
      REFUSED;
   }

   public CompanionOutbox(File tripDir) {
      this.outbox = new TripRecorder(new File(tripDir, "companion_outbox.txt"));
   }

   /**
    * An existing cid is kept, so an event queued again keeps its id. uid is set only for a
    * non-empty scope.
    */
   public TripRecorder.TripEvent enqueue(String type, String value, long timestamp, Map params, String ownerScope) {
      TripRecorder.TripEvent ev = new TripRecorder.TripEvent(type, value, timestamp, params);
      if (ev.getParam("cid") == null) ev.params.put("cid", randomId());
      if (ownerScope != null && !ownerScope.isEmpty()) ev.params.put("uid", ownerScope);
      this.outbox.recordEvent(ev);
      return ev;
   }

   /** First pending event for the given account scope, or null if there is none. */
   public TripRecorder.TripEvent findFirst(String ownerScope) {
      for (TripRecorder.TripEvent ev : this.outbox.getEvents()) {
         if (belongsTo(ev, ownerScope)) return ev;
      }
      return null;
   }

   /** Every pending event for the given account scope, in stored order. */
   public List<TripRecorder.TripEvent> findAll(String ownerScope) {
      List<TripRecorder.TripEvent> result = new ArrayList<>();
      for (TripRecorder.TripEvent ev : this.outbox.getEvents()) {
         if (belongsTo(ev, ownerScope)) result.add(ev);
      }
      return result;
   }

   public void save(TripRecorder.TripEvent event) {
      // Removes the event from the outbox file.
      this.outbox.removeEvent(event);
   }

   /** How many pending events belong to the given account scope. */
   public int countPending(String ownerScope) {
      int count = 0;
      for (TripRecorder.TripEvent ev : this.outbox.getEvents()) {
         if (belongsTo(ev, ownerScope)) count++;
      }
      return count;
   }

   public String getOutboxPath() {
      return this.outbox.serialize();
   }

   /** Backing outbox file. */
   public File getFile() {
      return this.outbox.getFile();
   }

   public boolean isEmpty() {
      return this.outbox.getEventCount() == 0;
   }

   /** An event belongs to the scope when it has no uid or the same uid. */
   public static boolean belongsTo(TripRecorder.TripEvent ev, String ownerScope) {
      // Events without uid match every scope, including null.
      String uid = ev.getParamOrDefault("uid", "");
      return uid.isEmpty() || uid.equals(ownerScope);
   }

   public static DeliveryStatus classify(int status, String error) {
      if (status >= 200 && status < 300) return DeliveryStatus.DONE;
      // Network failure or transient server trouble: retry shortly.
      if (status == 0 || status == 408 || status == 429 || status >= 500) return DeliveryStatus.RETRY;
      // Auth problems and a missing position are retried after a longer wait.
      if (status == 401 || status == 403 || (status == 409 && "no_position".equals(error))) {
         return DeliveryStatus.RETRY_LATER;
      }
      // Any other status is refused.
      return DeliveryStatus.REFUSED;
   }

   /**
    * Wait before the {@code attempts}-th automatic retry: 5 minutes for RETRY_LATER,
    * otherwise 5s per attempt, capped at 60s.
    */
   public static long retryDelay(DeliveryStatus status, int attempts) {
      // Examples: attempts 0 or 1 give 5 s, 3 gives 15 s, and 12 or more is capped at 60 s.
      if (status == DeliveryStatus.RETRY_LATER) return 300_000L;
      long delay = 5_000L * Math.max(1, attempts);
      return Math.min(60_000L, delay);
   }

   public static String randomId() {
      // 32 hex characters, the UUID without dashes.
      return UUID.randomUUID().toString().replace("-", "");
   }
}
