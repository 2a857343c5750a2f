package com.renvaren.dmdplayground.hub.eventday;

/**
 * Stato di un reminder che scatta 15 secondi dopo l'avvio registrato con arm().
 *
 * Nessuna Activity/UI: i metodi che ritornano un long danno il ritardo in ms
 * (0 = subito, -1 = niente da fare).
 */
public final class ReminderTimer {

    public boolean armed;
    public long startedAt;
    public boolean pending;
    public boolean cancelled;
    public boolean fired;

    /** Tempo restante ai 15 secondi dall'avvio; 0 se non armato. */
    public final long remainingMillis(long now) {
        // Example: armed at 1000 with now at 6000 gives 10000 ms. After the 15 s mark the result
        // is 0.
        return armed ? Math.max(0, startedAt + 15000L - now) : 0;
    }

    /** Segna la richiesta; se non bloccata e non gia' eseguita ritorna il ritardo. */
    public long requestStart(long now) {
        // The request is recorded even while blocked, so onResume can schedule it later.
        pending = true;
        if (!cancelled && !fired) {
            // fired stops a second scheduling until consumeReady or reset clears it.
            fired = true;
            return remainingMillis(now);
        }
        return -1;
    }

    /** Toglie il blocco; se c'era una richiesta in attesa ritorna il ritardo. */
    public long onResume(long now) {
        cancelled = false;
        if (pending && !fired) {
            fired = true;
            return remainingMillis(now);
        }
        return -1;
    }

    /** Registra l'avvio e blocca le richieste fino a onResume(). */
    public void arm(long now) {
        armed = true;
        startedAt = now;
        pending = false;
        cancelled = true;
    }

    /**
     * @return true se c'e' una richiesta e non e' bloccata.
     */
    public boolean consumeReady() {
        fired = false;
        return pending && !cancelled;
    }

    /** Azzera richiesta, blocco e stato eseguito (l'avvio registrato resta). */
    public void reset() {
        pending = false;
        cancelled = false;
        fired = false;
    }
}
