package com.brarato.fidchell;

import android.os.AsyncTask;

/**
 * abstract class game engines.
 * implements methods which are used by human logic
 */

public abstract class Engine {
    protected Game.Side side;

    Engine(Game.Side side) {
        this.side = side;
    }

    public abstract boolean computeMove();

    /**
     * Defaults: no move played, never human, never AI; subclasses override what they support.
     */
    public boolean playMove(Game game, AsyncTask<Integer, Integer, Boolean> asyncTask) {
        return false;
    }

    public boolean isHuman() {
        return false;
    }

    public boolean isAi() {
        return false;
    }
}
