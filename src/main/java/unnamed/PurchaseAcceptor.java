/*
 * Receives a billing result, casts it and passes it to the handler with fresh Stats built from two
 * empty lists.
 */
package unnamed;

import java.util.ArrayList;

public final class PurchaseAcceptor implements Consumer2 {

    public final PurchaseHandler collector;

    public PurchaseAcceptor(PurchaseHandler collector) {
        this.collector = collector;
    }

    @Override
    public final void accept(Object o) {
        com.android.billingclient.api.d result = (com.android.billingclient.api.d) o;
        Stats map = new Stats(new ArrayList<>(), new ArrayList<>());
        collector.handle(result, map);
    }
}
