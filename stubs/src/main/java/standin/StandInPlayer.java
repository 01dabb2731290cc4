// Part of the stand-in Bukkit server (stubs/): a plain host that loads the real plug-in jar and lets a person play it from a console.
package standin;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/** A player on the stand-in server; it joins at 0 64 0. Sounds have no speaker here and go nowhere. */
final class StandInPlayer implements Player {
    /**
     * A player held only in memory, with no world or client behind it. hasPermission knows only
     * the exact names granted through the server's perm action, with none of Bukkit's permission
     * defaults, operator status or child permissions.
     */
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    private final boolean transferred;
    private final Set<String> tags = new HashSet<>();
    private Location location = new Location(0, 64, 0);
    private boolean collidable = true;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID id, InetSocketAddress address, boolean transferred) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.address = address;
        this.transferred = transferred;
    }

    void setLocation(Location location) {
        this.location = location.clone();
    }

    void setOffline() {
        online = false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            server.print(name + " <- " + line);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    @Override
    public boolean isTransferred() {
        return transferred;
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** Nothing on the stand-in sets metadata. */
    @Override
    public boolean hasMetadata(String key) {
        return false;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }
}
