/*
 * Player that is either human or engine-driven: isHuman reports the flag, computeMove returns true
 * only when not human, and clone keeps the side and flag.
 */
package com.brarato.fidchell;

public class Player2 extends Engine {
    boolean human;

    public Player2(Game.Side side) {
        super(side);
        human = true;
    }

    public Player2(Game.Side side, boolean human) {
        super(side);
        this.human = human;
    }

    @Override
    public boolean isHuman() {
        return human;
    }

    @Override
    public boolean computeMove() {
        return !human;
    }

    @Override
    protected Object clone() {
        return new Player2(side, human);
    }
}
