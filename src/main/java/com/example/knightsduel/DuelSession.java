package com.example.knightsduel;

import java.util.UUID;

/**
 * The two duelists of one Knight's Duel and the scoreboard team they share.
 */
public class DuelSession {

    public final UUID p1;
    public final UUID p2;
    public String teamName;

    public DuelSession(UUID p1, UUID p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
