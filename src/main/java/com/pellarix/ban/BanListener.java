/*
 * Rejects logins of banned players before they join: for each pre-login still allowed, it asks
 * BanService for an active ban by UUID or connecting IP and, if one exists, refuses the login with
 * the formatted ban screen.
 */
package com.pellarix.ban;

import com.pellarix.util.MessageUtil;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public final class BanListener implements Listener {

    private final BanService banService;

    public BanListener(BanService banService) {
        this.banService = banService;
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, and the result check below leaves any
     * login they already refused untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        // A missing address leaves ip null, so only the UUID is checked.
        String ip = event.getAddress() == null ? null : event.getAddress().getHostAddress();
        BanEntry ban = this.banService.getActiveBan(event.getUniqueId(), ip);
        if (ban == null) {
            return;
        }

        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, MessageUtil.legacyText(BanMessageFormatter.format(ban)));
    }
}
