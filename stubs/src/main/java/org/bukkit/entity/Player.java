// Stand-in for the Bukkit API, which no registry here serves: only the members this project calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();

    void kickPlayer(String message);

    boolean isTransferred();

    boolean isCollidable();

    void setCollidable(boolean collidable);

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean hasMetadata(String key);

    Set<String> getScoreboardTags();
}
