// Stand-in for Google Play services' turn-based match buffer, written for this project.
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.List;

public class TurnBasedMatchBuffer {
    private final List<TurnBasedMatch> matches;
    TurnBasedMatchBuffer(List<TurnBasedMatch> matches) { this.matches = new ArrayList<>(matches); }
    public int getCount() { return matches.size(); }
    public TurnBasedMatch get(int i) { return matches.get(i); }
}
