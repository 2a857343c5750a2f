package com.renvaren.dmdplayground.roadbook;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * Traduce teclas físicas en órdenes del roadbook y repite las órdenes de rodillo/contador
 * mientras la tecla sigue pulsada. Las órdenes se entregan a {@link CommandListener}.
 * <p>
 * La repetición arranca con la pulsación y para al soltar esa misma tecla.
 */
public class KeyRepeater {

    /** Destino de las órdenes ya traducidas. */
    public interface CommandListener {
        void onCommand(RoadbookCommand command);
    }

    /**
     * Bound to the main looper, so commands, including repeats, are delivered on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final RoadbookPrefs settings;
    public final CommandListener listener;

    public int repeatKeyCode = KeyEvent.KEYCODE_UNKNOWN;
    public RoadbookCommand repeatCommand = null;

    public final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // Checked because stop() clears the command. A run already in progress does nothing
            // and does not reschedule.
            if (repeatCommand == null) return;
            listener.onCommand(repeatCommand);
            // The interval is floored at 30 ms, so a zero or tiny setting cannot flood the
            // listener.
            handler.postDelayed(this, Math.max(30, settings.getKeyRepeatIntervalMs()));
        }
    };

    public KeyRepeater(RoadbookPrefs settings, CommandListener listener) {
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Pulsación. Despacha la orden de la tecla y arranca la repetición si es de rodillo/contador
     * y la repetición está activa. @return true si la tecla estaba mapeada y se consumió.
     */
    public boolean handleKeyDown(int keyCode) {
        RoadbookCommand command = settings.lookupAction(keyCode);
        if (command == null) return false;
        listener.onCommand(command);
        // The first repeat comes one interval after the press. The press itself already sent the
        // command once.
        if (command.isPaperOrTripAdjust() && settings.isKeyRepeatEnabled()) {
            repeatKeyCode = keyCode;
            repeatCommand = command;
            handler.removeCallbacks(repeatTask);
            handler.postDelayed(repeatTask, Math.max(30, settings.getKeyRepeatIntervalMs()));
        }
        return true;
    }

    /**
     * Soltar. Para la repetición si es la tecla que se repetía (@return true). Para el resto,
     * se consume si la tecla está mapeada.
     */
    public boolean handleKeyUp(int keyCode) {
        // Only releasing the key that is repeating stops the repetition. Releasing another key
        // leaves it running.
        if (repeatKeyCode == keyCode) {
            stop();
            return true;
        }
        // A mapped key is consumed on release too, so its up event does not reach other handlers.
        return settings.lookupAction(keyCode) != null;
    }

    /** Para cualquier repetición en curso. */
    public void stop() {
        handler.removeCallbacks(repeatTask);
        repeatKeyCode = KeyEvent.KEYCODE_UNKNOWN;
        repeatCommand = null;
    }
}
