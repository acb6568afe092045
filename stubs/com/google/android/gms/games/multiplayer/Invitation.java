// Stand-in for Google Play services' match invitation, written for this project.
// The invitation id is the id of the match the invited player is asked to join.
package com.google.android.gms.games.multiplayer;

public class Invitation {
    private final String invitationId;
    private final Participant inviter;
    private final int variant;

    /** Stand-in internal: built by the in-memory server. */
    public Invitation(String invitationId, Participant inviter, int variant) {
        this.invitationId = invitationId;
        this.inviter = inviter;
        this.variant = variant;
    }

    public Participant getInviter() { return inviter; }
    public int getVariant() { return variant; }
    public String getInvitationId() { return invitationId; }
}
