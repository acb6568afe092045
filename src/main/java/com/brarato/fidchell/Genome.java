/*
 * Holds the four weights that MoveDistances.evaluate multiplies into its score: one per colour for
 * pieces and one per colour for path length.
 */
package com.brarato.fidchell;

public class Genome
{
    public float blackPieceWeight;
    public float whitePieceWeight;
    public float blackPathWeight;
    public float whitePathWeight;

    public Genome()
    {
        blackPieceWeight=68.286f;
        whitePieceWeight=110.689f;
        blackPathWeight=120f;
        whitePathWeight=120f;
    }

    /**
     * Each weight comes from this or from other by its own coin flip, so a child can mix values
     * from both parents.
     */
    public Genome crossover(Genome other)
    {
        Genome child=new Genome();
        child.blackPieceWeight=(Math.random()>0.5)?blackPieceWeight:other.blackPieceWeight;
        child.whitePieceWeight=(Math.random()>0.5)?whitePieceWeight:other.whitePieceWeight;
        child.whitePathWeight=(Math.random()>0.5)?whitePathWeight:other.whitePathWeight;
        child.blackPathWeight=(Math.random()>0.5)?blackPathWeight:other.blackPathWeight;
        return child;
    }

    @Override
    protected Object clone() {
        // Crossing with itself returns the same four values in a new object.
        return crossover(this);
    }
}
