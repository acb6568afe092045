/*
 * Builds an AiPlayer for the chosen opponent. Six opponents keep the default weights of a new
 * Genome. SIGURD and TORSTEIN get their own piece and path weights, written into the player's
 * searcher genome after construction.
 */
package com.brarato.fidchell;

import com.brarato.fidchell.Game.Side;
import com.brarato.fidchell.Game.Variant;

public class AiFactory
{
    static public AiPlayer create(Side side, Variant mode, AiPlayer.Opponent opponent)
    {
        switch (opponent)
        {
            case KNUT:
            case LEIF:
            case ANSGAR:
            case ULF:
            case GUNNAR:
            case UHTRED:
            {
                return new AiPlayer(side,mode,opponent);
            }

            case SIGURD:
            {
                // The weights overwrite that player's own genome in place, since each AiPlayer
                // constructor makes a new Genome.
                AiPlayer result=new AiPlayer(side,mode,opponent);
               

                Genome ge=result.searcher.genome;
                ge.whitePieceWeight=77.929f;
                ge.blackPieceWeight=80.673f;
                ge.whitePathWeight=60.648f;
                ge.blackPathWeight=72.285f;

                return result;
            }

            case TORSTEIN:
            {
                AiPlayer result=new AiPlayer(side,mode,opponent);

                Genome ge=result.searcher.genome;
                ge.whitePieceWeight=140.555f;
                ge.blackPieceWeight=163.686f;
                ge.whitePathWeight=60.137f;
                ge.blackPathWeight=69.408f;

                return result;
            }
        }

        // Every Opponent constant has a case above, so this line is reached only for a value
        // outside those cases.
        return null;
    }
}
