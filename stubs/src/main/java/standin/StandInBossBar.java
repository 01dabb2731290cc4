// Part of the stand-in Bukkit server (stubs/): a plain host that loads the real plug-in jar and lets a person play it from a console.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** Prints "NAME bossbar: TITLE [COLOUR]" when a player is added or the colour changes. */
final class StandInBossBar implements BossBar {
    private final StandInServer server;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;

    StandInBossBar(StandInServer server, String title, BarColor color) {
        this.server = server;
        this.title = title;
        this.color = color;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setColor(BarColor color) {
        if (color != this.color) {
            this.color = color;
            players.forEach(this::show);
        }
    }

    @Override
    public void setProgress(double progress) {
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    @Override
    public void removeAll() {
        players.clear();
    }

    @Override
    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    @Override
    public void setVisible(boolean visible) {
    }

    private void show(Player player) {
        server.print(player.getName() + " bossbar: " + title + " [" + color + "]");
    }
}
