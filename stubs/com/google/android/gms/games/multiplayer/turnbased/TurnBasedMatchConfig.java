// Stand-in for Google Play services' turn-based match configuration, written for this project.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class TurnBasedMatchConfig {
    static final String KEY_MASK = "exclusive_bit_mask";
    final int variant;
    final Bundle autoMatchCriteria;
    final List<String> invitedPlayerIds;

    private TurnBasedMatchConfig(Builder builder) {
        variant = builder.variant;
        autoMatchCriteria = builder.autoMatchCriteria;
        invitedPlayerIds = new ArrayList<>(builder.invitedPlayerIds);
    }

    public static Builder builder() { return new Builder(); }

    /** Player counts are kept but not used: every match here has exactly two participants. */
    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minAutoMatchPlayers);
        criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
        criteria.putLong(KEY_MASK, exclusiveBitMask);
        return criteria;
    }

    public static class Builder {
        private int variant = -1;
        private Bundle autoMatchCriteria;
        private final List<String> invitedPlayerIds = new ArrayList<>();

        private Builder() {}

        /**
         * This stub takes any variant, unlike Google Play services, which rejects values other
         * than -1 or a positive integer with an IllegalArgumentException.
         */
        public Builder setVariant(int variant) { this.variant = variant; return this; }
        public Builder setAutoMatchCriteria(Bundle criteria) { autoMatchCriteria = criteria; return this; }
        public Builder addInvitedPlayer(String playerId) { invitedPlayerIds.add(playerId); return this; }
        public TurnBasedMatchConfig build() { return new TurnBasedMatchConfig(this); }
    }
}
