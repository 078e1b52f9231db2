package org.ixvatec.pianopracticepartner.factory;

import android.content.Context;

import org.ixvatec.pianopracticepartner.player.IPlayer;
import org.ixvatec.pianopracticepartner.player.SuperpoweredPlayer;

public class PlayerFactory {

    private static PlayerFactory sCurrent;

    /**
     * Created on first use and kept for the life of the process.
     */
    public static PlayerFactory getCurrent() {
        if (sCurrent == null) {
            sCurrent = new PlayerFactory();
        }
        return sCurrent;
    }

    /**
     * A new player each time, as the one before is cleaned up with the screen that used it.
     */
    public IPlayer getPlayer(Context context) {
        return new SuperpoweredPlayer(context);
    }
}
