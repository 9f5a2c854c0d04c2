// Stand-in for the Kakao game SDK's KGKakaoProfile: the Kakao account of the player.
package com.kakaogame;

public class KGKakaoProfile extends KGIdpProfile {
    private final Long serviceUserId;
    private final String nickname;

    KGKakaoProfile(Long serviceUserId, String nickname) {
        this.serviceUserId = serviceUserId;
        this.nickname = nickname;
    }

    public Long getServiceUserId() {
        return serviceUserId;
    }

    public String getNickname() {
        return nickname;
    }
}
