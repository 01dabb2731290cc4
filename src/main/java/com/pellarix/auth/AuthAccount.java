/*
 * Immutable row of the auth accounts table as AuthDatabase reads it.
 */
package com.pellarix.auth;

import java.util.UUID;

record AuthAccount(
    UUID uuid,
    String username,
    String usernameLower,
    String passwordHash,
    long registrationDate,
    long lastLogin,
    String lastIp
) {
}
