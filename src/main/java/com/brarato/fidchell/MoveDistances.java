/*
 * Scores a position for the search by pieces and by how far each side is from joining column 6 to
 * column 0 with its own pieces. minimumMoves fills the distances grid with a shortest-path search.
 * relax spreads a level through connected own pieces at no cost, and expandFrontier steps into
 * empty cells at one level higher, until column 0 is reached or nothing changes. The grid and the
 * stalled flag are state shared by these methods and reset at the start of each minimumMoves call.
 * evaluate weighs the resulting counts and the pieces with the Genome weights.
 */
package com.brarato.fidchell;

import com.brarato.fidchell.Game.Cell;
import com.brarato.fidchell.Game.GameStatus;
import com.brarato.fidchell.Game.Side;
import com.brarato.fidchell.Game.Variant;

import java.util.Arrays;

public class MoveDistances
{
    Genome genome;
    /**
     * Indexed [row][col] over 24 rows and 7 columns. -1 means not reached, -2 marks a start cell
     * held by the other side, and any other value is the number of empty cells needed to reach
     * that cell.
     */
    int [][] distances;
    /**
     * Set by expandFrontier when a level claims no cell, which makes minimumMoves return 20.
     */
    boolean stalled;

    MoveDistances(Genome genome)
    {
        distances=new int[24][7];
        this.genome=genome;
    }

    /**
     * Only col is read: columns 0-1 give 1.0, 2-3 give 1.1, 4-5 give 1.15, 6 gives 1.2, and any
     * other value gives 1.0.
     */
    public double depthFactor(int row,int col)
    {
        switch (col)
        {
            case 0:
            case 1:
                return 1.0;
            case 2:
            case 3:
                return 1.1;
            case 4:
            case 5:
                return 1.15;
            case 6:
                return 1.2;
            default: return 1.0;
        }
    }

    /**
     * Returns how many empty cells side must still fill: 0 if it is already linked, or 20 when no
     * path exists or the search reaches 20 levels.
     */
    public int minimumMoves(Game pos, Side side)
    {
        int moves=0;
        stalled=false;
        Cell mine;
        Cell theirs;

        if(side== Side.WHITE)
        {
            mine=Cell.WHITE;
        }
        else
        {
            mine=Cell.BLACK;
        }
        if(side==Side.WHITE)
        {
            theirs=Cell.BLACK;
        }
        else
        {
            theirs=Cell.WHITE;
        }

        for(int i=0;i<distances.length;++i)
        {
            Arrays.fill(distances[i],-1);
        }

        boolean reachable=false;
        // Start cells are rows 0, 6, 12 and 18 of column 6. An own start cell begins at 0, and one
        // held by the other side gets -2, which no level ever matches.
        if(pos.board[0][6]==mine)
        {
            distances[0][6]=0;
            reachable=true;
        }
        if(pos.board[0][6]==theirs)
            distances[0][6]=-2;

        if(pos.board[6][6]==mine)
        {
            distances[6][6]=0;
            reachable=true;
        }
        if(pos.board[6][6]==theirs)
            distances[6][6]=-2;

        if(pos.board[12][6]==mine)
        {
            distances[12][6]=0;
            reachable=true;
        }
        if(pos.board[12][6]==theirs)
            distances[12][6]=-2;

        if(pos.board[18][6]==mine)
        {
            distances[18][6]=0;
            reachable=true;
        }
        if(pos.board[18][6]==theirs)
            distances[18][6]=-2;

        // With no own start cell, each start cell not held by the other side costs one placement,
        // so the search begins at level 1. For example, if the other side holds rows 0 and 6 and
        // rows 12 and 18 are empty, those two cells get distance 1.
        if(!reachable)
        {
            if(distances[0][6]==-1)
            {
                distances[0][6]=1;
                reachable=true;
            }
            if(distances[6][6]==-1)
            {
                distances[6][6]=1;
                reachable=true;
            }
            if(distances[12][6]==-1)
            {
                distances[12][6]=1;
                reachable=true;
            }
            if(distances[18][6]==-1)
            {
                distances[18][6]=1;
                reachable=true;
            }
            moves=1;
        }
        // Reached only when the other side holds all four start cells.
        if(!reachable)
        {
            return 20;
        }

        // Spreads the starting level through own pieces connected to each start. relax returns at
        // once for a start whose distance is not equal to this level, and true when own pieces
        // link the start to column 0, which is then reached at this level.
        if(relax(pos, side, moves, 0, 6)
                || relax(pos, side, moves, 6, 6)
                || relax(pos, side, moves, 12, 6)
                || relax(pos, side, moves, 18, 6))
        {
            return moves;
        }


        // Each pass grows the reached area by one level. A pass that reaches column 0 ends the
        // loop with that level as the answer.
        while(moves<20)
        {
            ++moves;
            if(expandFrontier(pos, side, moves))
                break;
            if(stalled)
                return 20;
        }


        return moves;
    }

    /**
     * Takes every cell at level-1 in columns 1-6 and gives each empty neighbour the value level,
     * then relaxes through own pieces touching that neighbour. Neighbours are the rows from
     * getPrevRow and getNextRow and the cells to the left and right. Returns true as soon as a
     * column 0 cell is set, either here or inside relax.
     */
    public boolean expandFrontier(Game pos,Side side,int level)
    {
        int row,col;
        int next,prev;
        boolean progress=false;

        for(col=1;col<7;++col)
        {

            for(row=0;row<24;++row)
            {
                if(distances[row][col]!=level-1)
                    continue;

                prev=pos.getPrevRow(row, col);
                next=pos.getNextRow(row, col);

                if(pos.board[prev][col]==Cell.NONE &&
                        (distances[prev][col]==-1 || distances[prev][col]>level))
                {
                    distances[prev][col]=level;
                    progress=true;
                    if(relax(pos, side, level, prev, col))
                        return true;
                }
                if(pos.board[next][col]==Cell.NONE &&
                        (distances[next][col]==-1 || distances[next][col]>level))
                {
                    progress=true;
                    distances[next][col]=level;
                    if(relax(pos, side, level, next, col))
                        return true;
                }

                if(col>0&&pos.board[row][col-1]==Cell.NONE &&
                        (distances[row][col-1]==-1 || distances[row][col-1]>level))
                {
                    progress=true;
                    distances[row][col-1]=level;
                    if(col-1==0)
                        return true;
                    if(relax(pos, side, level, row, col-1))
                        return true;
                }
                if(col<6&&pos.board[row][col+1]==Cell.NONE &&
                        (distances[row][col+1]==-1 || distances[row][col+1]>level))
                {
                    progress=true;
                    distances[row][col+1]=level;
                    if(relax(pos, side, level, row, col+1))
                        return true;
                }
            }
        }
        // No cell was claimed at this level, so later levels, which start from this level's cells,
        // would add nothing either.
        if(!progress)
            stalled=true;
        return false;
    }

    /**
     * Depth-first flood from a cell already at level into the own pieces next to it. Those pieces
     * get the same level because occupied cells cost nothing. Returns true when an own piece in
     * column 0 is reached.
     */
    public boolean relax(Game pos,Side side,int level,int row,int col)
    {
        // Note: This method is recursive and will be called from within itself.

        int next,prev;
        Cell mine;
        if(side == Side.WHITE)
        {
            mine=Cell.WHITE;
        }
        else
        {
            mine= Cell.BLACK;
        }

        if(distances[row][col]!=level)
            return false;

        prev=pos.getPrevRow(row, col);
        next=pos.getNextRow(row, col);


        // A neighbour is only entered when it is unset or higher, which keeps the recursion from
        // revisiting cells already at this level.
        if(pos.board[prev][col]==mine &&
                (distances[prev][col]==-1 || distances[prev][col]>level))
        {
            distances[prev][col]=level;
            if(relax(pos, side, level, prev, col))
                return true;
        }
        if(pos.board[next][col]==mine &&
                (distances[next][col]==-1 || distances[next][col]>level))
        {
                distances[next][col]=level;
            if(relax(pos, side, level, next, col))
                return true;
        }
        if(col>0&&pos.board[row][col-1]==mine &&
                (distances[row][col-1]==-1 || distances[row][col-1]>level))
        {
            distances[row][col-1]=level;
            if(col-1==0)
                return true;
            if(relax(pos, side, level, row, col-1))
                return true;
        }
        if(col<6&&pos.board[row][col+1]==mine &&
                (distances[row][col+1]==-1 || distances[row][col+1]>level))
        {
            distances[row][col+1]=level;
            if(relax(pos, side, level, row, col+1))
                return true;
        }
        return false;
    }

    /**
     * Scores pos from side's point of view. A decided game returns plus or minus 100000000;
     * otherwise this side's terms count positive and the other side's count negative.
     */
    public long evaluate(Game pos,Side side,int plies)
    {
        long result=0;
        if(pos.getStatus()== GameStatus.BLACK_WON)
        {
            // Adding plies, the depth still left, makes a win found nearer the root score higher,
            // and subtracting it makes a nearer loss score lower. For example, a win with 2 plies
            // left scores 100000002, and one found at the leaf scores 100000000.
            if(side==Side.BLACK)
                return 100000000+plies;
            else
                return -100000000-plies;
        }
        if(pos.getStatus()== GameStatus.WHITE_WON)
        {
            if(side==Side.WHITE)
                return 100000000+plies;
            else
                return  -100000000-plies;
        }

        // Each += casts the float sum back to long, dropping the fraction at every step.
        result+=(side==Side.BLACK?1:-1)*pos.blackInHand*genome.blackPieceWeight;
        result+=(side==Side.WHITE?1:-1)*pos.whiteInHand*genome.whitePieceWeight;

        // The path term is 12 minus the fill count: a count of 3 adds 9 times the weight, and an
        // unreachable 20 adds -8 times it. White's path is always scored, and black's only in
        // Variant.SIMPLE.
        result+=(side==Side.WHITE?1:-1)*(12-minimumMoves(pos,Side.WHITE))*genome.whitePathWeight;

        if(pos.getVariant()==Variant.SIMPLE)
        {
            result+=(side==Side.BLACK?1:-1)*(12-minimumMoves(pos,Side.BLACK))*genome.blackPathWeight;
        }

        for(int i=0;i<pos.getWidth();++i)
        {
            for(int j=0;j<pos.getHeight();++j)
            {
                Cell cell=pos.getCell(i, j);
                if(cell==Cell.INVALID)
                    continue;
                if(cell==Cell.NONE)
                    continue;

                if(cell==Cell.BLACK)
                {
                    // Each piece counts its colour's weight scaled by depthFactor of its second
                    // index. For example, a black piece with the default 68.286 at index 6 adds
                    // about 81.94 before truncation.
                    result+=(side==Side.BLACK?genome.blackPieceWeight:-genome.blackPieceWeight)
                            *depthFactor(i, j);
                }

                if(cell==Cell.WHITE)
                {
                    result+=(side==Side.WHITE?genome.whitePieceWeight:-genome.whitePieceWeight)
                            *depthFactor(i, j);
                }
            }
        }
        return result;
    }
}
