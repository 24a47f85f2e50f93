package me.quanebex.matrix;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * What the plug-in keeps of one online player: the player's checks and what they measure.
 */
public class PlayerData {
    private final Player player;
    private final List<Check> checks;
    public double clickDeviation;

    public PlayerData(Player player) {
        this.player = player;
        this.checks = new ArrayList<>(List.of(new ClickSpeedCheck(this)));
    }

    public Player getPlayer() {
        return player;
    }

    public List<Check> getChecks() {
        return checks;
    }
}
