package com.brarato.fidchell;

/**
 * Weights used by MoveDistances.evaluate to score positions.
 */
public class Genome
{
    public float blackPieceWeight;
    public float whitePieceWeight;
    public float mobilityWeight;
    public float reserveWeight;

    public Genome()
    {
        blackPieceWeight=68.286f;
        whitePieceWeight=110.689f;
        mobilityWeight=120f;
        reserveWeight=120f;
    }

    /**
     * Each weight is taken independently from this or from other with equal chance.
     */
    public Genome crossover(Genome other)
    {
        Genome child=new Genome();
        child.blackPieceWeight=(Math.random()>0.5)?blackPieceWeight:other.blackPieceWeight;
        child.whitePieceWeight=(Math.random()>0.5)?whitePieceWeight:other.whitePieceWeight;
        child.reserveWeight=(Math.random()>0.5)?reserveWeight:other.reserveWeight;
        child.mobilityWeight=(Math.random()>0.5)?mobilityWeight:other.mobilityWeight;
        return child;
    }

    @Override
    protected Object clone() {
        // Crossover with itself takes every field from this, so the result is an exact copy.
        return crossover(this);
    }
}
