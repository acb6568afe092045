/*
 * Picks a computer move with a fixed-depth alpha-beta search on a copy of the game. playMove
 * stores the background task so the search can see when it is cancelled, and chooseMove then
 * clones the position and calls findBestMove. findBestMove runs maxValue from the root, and
 * maxValue and minValue call each other or themselves depending on whose turn it is after each
 * move. Leaves are scored by the MoveDistances searcher, and the last root move that raised alpha
 * is kept in bestMove and played on the caller's game.
 */
package com.brarato.fidchell;

import android.os.AsyncTask;

import com.brarato.fidchell.Game.Cell;
import com.brarato.fidchell.Game.Side;
import com.brarato.fidchell.Game.Variant;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AiPlayer  extends Engine
{
	public enum Opponent {KNUT,LEIF,SIGURD,TORSTEIN,ULF,GUNNAR,UHTRED,ANSGAR};
	
	Variant mode;
	Opponent opponent;
	
	public Game board;	
	/**
	 * Shared by all players, and -1 means no limit. findBestMove overwrites it from
	 * GameManager.thinkTime before each search.
	 */
	static public long thinkTimeMillis=8000;
	int searchDepth=3;
	long searchStart;
	Move bestMove;
	/**
	 * Ascending order of scoreMove puts moves with more set directions first.
	 */
	Comparator<Move> moveOrder=new Comparator<Move>()
    {
        public int compare(Move a, Move b)
        {
        	return scoreMove(a)-scoreMove(b);
        }
    };
    MoveDistances searcher;
	private AsyncTask<Integer,Integer,Boolean> searchTask;

    public AiPlayer(Side side,Variant mode,Opponent opponent)
	{
        super(side);

		this.mode=mode;
        this.opponent=opponent;
		searcher=new MoveDistances(new Genome());
	}

	private boolean isSearchCancelled() {
		return searchTask != null && searchTask.isCancelled();
	}

	/**
	 * Subtracts 100 for each direction field that is not Cell.NONE. A move with two set directions
	 * scores -200 and sorts before a move with one, at -100.
	 */
	public int scoreMove(Move move)
	{
		int result=0;
		
		result-=(move.rightMove!= Cell.NONE)?100:0;
		result-=(move.downMove!= Cell.NONE)?100:0;
		result-=(move.upMove!= Cell.NONE)?100:0;
		result-=(move.leftMove!= Cell.NONE)?100:0;
		
		return result;
	}
		
	public long maxValue(int plies, long alpha, long beta)
	{
		long now = System.currentTimeMillis();

		long maxThinkTime = thinkTimeMillis;

		// The time limit only applies once bestMove holds a root move, so until then the search
		// runs past thinkTimeMillis. Each node cut off this way returns -100000.
		if((now - searchStart) > maxThinkTime && maxThinkTime != -1 && bestMove != null)
		{
			return -100000;
		}

		if(isSearchCancelled())
		{
			return -100000;
		}

		if( plies == 0 || !board.isActive())
		{
			return searcher.evaluate(board, side, plies);
		}
		List<Move> moves=board.getLegalMoves();
        Collections.sort(moves, moveOrder);
		if(moves.size()==0)
		{
			return searcher.evaluate(board, side, plies);
		}
	
		for(Move move:moves)
		{
			if(isSearchCancelled())
				return -100000;

			board.makeMove(move);

			if(!board.isUniquePosition())
			{
				board.undoMove(moves);
				continue;
			}
			
			long value=0;
			
			// The next node depends on whose turn it is after the move, not on strict alternation,
			// so a move that leaves the turn with this side is searched as another max node.
			if(board.getTurn()==side)
			{
				value=maxValue(plies-1,alpha,beta);
			}
			else
			{
				value=minValue(plies-1,alpha,beta);
			}
			
			board.undoMove(moves);
			
			if(value>=beta)
			{
				return beta;
			}
			
			if(value>alpha)
			{
				// Only the root call, where plies still equals searchDepth, records the move;
				// deeper calls only tighten alpha.
				if(searchDepth==plies)
				{
					bestMove=move;
				}
				alpha=value;
			}
		}
		return alpha;
	}
	
	@Override
	public boolean isAi() {
		return true;
	}

	public boolean chooseMove(Game pos)
	{
		searchStart = System.currentTimeMillis();

		// Only use the copy of the board.
		try
		{
            // The search runs on a clone because makeMove and undoMove change the board; only the
            // final choice is applied to pos.
            board = (Game) pos.clone();
		} catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}

		searchDepth=3;
		Move move;

		// Not our turn
		if(board.getTurn()!=side)
			return false;

		// Game is over
		if(!board.isActive())
		{
			return false;
		}

		move=findBestMove();

		// A cancelled task throws the result away, even when a move was found.
		if (isSearchCancelled())
			return false;

		if (move != null)
		{
			pos.makeMove(move);
			return true;
		}
		return false;
	}

	@Override
	public boolean computeMove()
	{
		return false;
	}

	@Override
	public boolean playMove(Game pos, AsyncTask<Integer, Integer, Boolean> task) {
		// Stored before the search starts so isSearchCancelled can poll the task from inside
		// maxValue and minValue.
		searchTask = task;
		return chooseMove(pos);
	}

	public long minValue(int plies, long alpha, long beta)
	{
		long now =  System.currentTimeMillis();

		long maxThinkTime = thinkTimeMillis;

		if((now - searchStart) > maxThinkTime && maxThinkTime != -1  && bestMove != null)
		{
			return -100000;
		}

		if(plies==0 || !board.isActive())
		{
			return searcher.evaluate(board, side, plies);
		}
		if(isSearchCancelled())
			return -100000;


		List<Move> moves=board.getLegalMoves();
        Collections.sort(moves, moveOrder);

		if(moves.size()==0)
		{
			return searcher.evaluate(board, side, plies);
		}
	
		for(Move move:moves)
		{
			if(isSearchCancelled())
				return -100000;
			board.makeMove(move);
			if(!board.isUniquePosition())
			{
				board.undoMove(moves);
				continue;
			}
			long value=0;
			
			if(board.getTurn()==side)
			{
				value=maxValue(plies-1,alpha,beta);
			}
			else
			{
				value=minValue(plies-1,alpha,beta);
			}
			
			board.undoMove(moves);			
			// Mirror of maxValue. A reply at or below alpha lets the max parent ignore this
			// branch, and otherwise beta shrinks toward the lowest reply.
			if(value<=alpha)
			{
				return alpha;
			}
			
			if(value<beta)
			{
				beta=value;
			}
		}
		return beta;
	}

	@Override
	protected Object clone()
	{
		AiPlayer copy=new AiPlayer(side,mode,opponent);
        // Genome.clone crosses the genome with itself, so the copy gets the same four weights. The
        // board and the search state are not carried over.
        copy.searcher=new MoveDistances((Genome) this.searcher.genome.clone());
		return copy;
	}

	public Move findBestMove()
	{
		bestMove=null;
		thinkTimeMillis = GameManager.thinkTime;

		// Uses the full window from Long.MIN_VALUE to Long.MAX_VALUE. The returned value is
		// ignored and only bestMove is used.
		maxValue(searchDepth,Long.MIN_VALUE,Long.MAX_VALUE);

		return bestMove;
	}

	public Opponent getOpponent()
	{
		return opponent;
	}
}
