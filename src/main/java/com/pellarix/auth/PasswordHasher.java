/*
 * Hashes and checks passwords with jBCrypt at a cost clamped to 4..15. The cost can be changed
 * later through setCost.
 */
package com.pellarix.auth;

import org.mindrot.jbcrypt.BCrypt;

public final class PasswordHasher {

    private volatile int cost;

    public PasswordHasher(int cost) {
        setCost(cost);
    }

    public void setCost(int cost) {
        this.cost = Math.max(4, Math.min(15, cost));
    }

    public String hash(String password) {
        return BCrypt.hashpw(password, BCrypt.gensalt(cost));
    }

    /**
     * A malformed stored hash makes checkpw throw, and that is reported as a mismatch.
     */
    public boolean verify(String password, String hash) {
        try {
            return BCrypt.checkpw(password, hash);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
