/*
 * Holds eleven pieces of route repair state fixed at construction, so the repair step can run
 * wherever a plain Consumer is accepted; each accept call hands all of them, plus the current
 * point, to the owner's repairRoutePoint. The sets, lists and int array are kept as references,
 * not copies. Whatever repairRoutePoint changes in them during one point is still there for the
 * next point and visible to the code that built this consumer.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

// Passes each point to the route repair step together with the captured repair state
public final class RouteRepairConsumer implements Consumer {
   public final Set skipped;
   public final List output;
   public final ModulesManager$374 owner;
   public final GpxFile file;
   public final List points;
   /**
    * Held as an array reference, so any element written during one accept call remains visible on
    * later calls.
    */
   public final int[] pointIndexes;
   public final int segmentIndex;
   public final GpxRoute route;
   public final String routeName;
   public final String routeId;
   public final Set visited;
   public final ModulesManager.RepairSeg segment;

   public RouteRepairConsumer(final ModulesManager$374 owner, final GpxFile file, final List points, final int[] pointIndexes, final int segmentIndex, final GpxRoute route, final String routeName, final String routeId, final Set visited, final ModulesManager.RepairSeg segment, final Set skipped, final List output) {
       this.owner = owner;
       this.file = file;
       this.points = points;
       this.pointIndexes = pointIndexes;
       this.segmentIndex = segmentIndex;
       this.route = route;
       this.routeName = routeName;
       this.routeId = routeId;
       this.visited = visited;
       this.segment = segment;
       this.skipped = skipped;
       this.output = output;
   }

   @Override
   public final void accept(final Object p1) {
      // The untyped argument is cast to GpxPoint, so passing any other type throws
      // ClassCastException before the owner is reached.
      this.owner.repairRoutePoint(this.file, this.points, this.pointIndexes, this.segmentIndex, this.route, this.routeName, this.routeId, this.visited, this.segment, this.skipped, this.output, (GpxPoint)p1);
   }
}
