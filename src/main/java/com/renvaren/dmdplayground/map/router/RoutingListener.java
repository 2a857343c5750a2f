package com.renvaren.dmdplayground.map.router;

import com.renvaren.dmdplayground.map.router.core.RouteResultData;

import java.util.List;

/** Outcome callbacks of one run of the offline routing engine. */
public interface RoutingListener {
    void onRouteResult(RouteResultData result, List alternatives);

    void onFinished(boolean success);

    void onMissingSegment(String segment);

    void onError(String error);
}
