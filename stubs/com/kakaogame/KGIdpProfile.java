// Stand-in for the Kakao game SDK's KGIdpProfile: the identity provider's profile of the player.
package com.kakaogame;

public class KGIdpProfile {
    public enum KGIdpCode {
        Kakao
    }
}
