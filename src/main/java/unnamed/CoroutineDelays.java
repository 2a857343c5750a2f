/*
 * Suspends a coroutine for a given number of milliseconds and lets the context's dispatcher resume
 * it later. delay wraps the caller's continuation in a cancellable one and schedules the resume
 * through findDelay. It then returns the suspension marker, or Unit if the result is already
 * there.
 */
package unnamed;

public abstract class CoroutineDelays {
    public static final Object delay(long timeMillis, Continuation continuation) {
        // Zero or negative delays return Unit at once without suspending.
        if (timeMillis <= 0L) {
            return Unit.INSTANCE;
        }
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(ContinuationHelper.intercepted(continuation), 1);
        cancellable.initCancellability();
        // Long.MAX_VALUE schedules no resume, so the coroutine stays suspended until it is
        // cancelled or resumed another way.
        if (timeMillis < Long.MAX_VALUE) {
            findDelay(cancellable.getContext()).scheduleResumeAfterDelay(timeMillis, cancellable);
        }
        Object result = cancellable.getResult();
        if (result == CoroutineIntrinsics.getCoroutineSuspended()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return result == CoroutineIntrinsics.getCoroutineSuspended() ? result : Unit.INSTANCE;
    }

    // Uses the dispatcher's own Delay if it has one, else the default one
    public static final Delay findDelay(CoroutineContext $this$findDelay) {
        CoroutineContext.Element it = $this$findDelay.get(ContinuationInterceptor.Key);
        return ((Delay) (it instanceof Delay ? it : null)) != null ? (Delay) it : DefaultExecutorKt.getDefaultDelay();
    }
}
