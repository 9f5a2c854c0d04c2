// Stand-in for the Kakao game SDK's KGLocalPlayer: the signed-in player, null when signed out.
package com.kakaogame;

public class KGLocalPlayer {
    static KGLocalPlayer currentPlayer;
    private final String playerId;
    private final KGIdpProfile idpProfile;

    KGLocalPlayer(String playerId, KGIdpProfile idpProfile) {
        this.playerId = playerId;
        this.idpProfile = idpProfile;
    }

    public static KGLocalPlayer getCurrentPlayer() {
        return currentPlayer;
    }

    public String getPlayerId() {
        return playerId;
    }

    public KGIdpProfile getIdpProfile() {
        return idpProfile;
    }
}
