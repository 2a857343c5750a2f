/*
 * Defines a coroutine context element that can intercept continuations and later release them. The
 * static helpers implement its key lookup and removal. A plain key matches only the shared KEY. A
 * ContextFilter key matches when it accepts this element's key and lifts the element to a non-null
 * value.
 */
package unnamed;

public interface ContextElement extends CoroutineContext.Element {
   ElementKey KEY = ElementKey.INSTANCE;

   Continuation intercept(Continuation continuation);

   void releaseContinuation(Continuation continuation);

   public abstract static class ContextElements {
      public static CoroutineContext.Element get(ContextElement element, CoroutineContext.Key key) {
         key.getClass();
         if (key instanceof ContextFilter) {
            ContextFilter filter = (ContextFilter)key;
            if (filter.matches(((CoroutineContext.Element)element).getKey())) {
               CoroutineContext.Element lifted = filter.tryLift((CoroutineContext.Element)element);
               if (lifted != null) {
                  return lifted;
               }
            }

            // A filter that doesn't match, or lifts to null, finds nothing; the shared KEY is not
            // compared in this branch.
            return null;
         } else {
            return ContextElement.KEY == key ? (CoroutineContext.Element)element : null;
         }
      }

      public static CoroutineContext minusKey(ContextElement element, CoroutineContext.Key key) {
         key.getClass();
         if (key instanceof ContextFilter) {
            ContextFilter filter = (ContextFilter)key;
            // Mirrors get: the empty context is returned exactly when get with the same filter
            // would return non-null.
            return filter.matches(((CoroutineContext.Element)element).getKey()) && filter.tryLift((CoroutineContext.Element)element) != null ? (CoroutineContext)EmptyContext.INSTANCE : (CoroutineContext)element;
         } else if (ContextElement.KEY == key) {
            return (CoroutineContext)EmptyContext.INSTANCE;
         } else {
            return (CoroutineContext)element;
         }
      }
   }

   public static final class ElementKey implements CoroutineContext.Key {
      /**
       * Sole instance, compared by identity in get and minusKey.
       */
      public static final ElementKey INSTANCE = new ElementKey();
   }
}
