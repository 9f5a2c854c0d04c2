// Stand-in for Google Play services' PlayersClient: the player id of the signed-in account.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** A stable id per Google account, in the "g" + digits form of Play Games player ids. */
    public Task<String> getCurrentPlayerId() {
        // Computed locally from the account id; the real id comes from the Play Games server.
        long bits = UUID.nameUUIDFromBytes(account.getId().getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        return Tasks.forResult("g" + Long.toUnsignedString(bits));
    }
}
