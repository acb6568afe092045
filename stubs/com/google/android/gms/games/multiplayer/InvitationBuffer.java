// Stand-in for Google Play services' invitation buffer, written for this project.
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class InvitationBuffer {
    private final List<Invitation> invitations;

    /** Stand-in internal: built by the in-memory server. */
    public InvitationBuffer(List<Invitation> invitations) { this.invitations = new ArrayList<>(invitations); }
    public int getCount() { return invitations.size(); }
    public Invitation get(int i) { return invitations.get(i); }
}
