// Stand-in (not the real Paper API): a connected player. What it is shown is printed as
// "[name] text"; a death fires the death event, drops the inventory unless kept, and respawns.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends HumanEntity implements CommandSender, ProjectileSource {
    private final String name;
    private final UUID id;
    private final List<BossBar> bars = new ArrayList<>();
    private boolean online;
    private boolean op;
    private boolean dead;
    private int food = 20;
    private float saturation = 5;
    private float exp;
    private int level;
    private Scoreboard scoreboard;

    public Player(String name) {
        this.name = name;
        // The id is the offline-mode one made from the name, so the same name always gets the same
        // id; Paper in online mode uses the account's id.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permission) { return op || Bukkit.getServer().isOpen(permission); }

    public boolean performCommand(String line) { return Bukkit.dispatchCommand(this, line); }

    private void show(String text) { if (online) Bukkit.getServer().print("[" + name + "] " + text); }

    @Override public void sendMessage(Component message) { show(Server.plain(message)); }
    @Override public void sendActionBar(Component message) { show("actionbar: " + Server.plain(message)); }

    @Override
    public void showTitle(Title title) {
        show("title: " + Server.plain(title.title()) + " | " + Server.plain(title.subtitle()));
    }

    @Override public void showBossBar(BossBar bar) { if (!bars.contains(bar)) bars.add(bar); }
    @Override public void hideBossBar(BossBar bar) { bars.remove(bar); }

    /** The boss bars shown, for the console's look. */
    public List<BossBar> bossBars() { return List.copyOf(bars); }

    /**
     * Does nothing here; Paper plays the sound to this player.
     */
    public void playSound(Entity at, Sound sound, float volume, float pitch) {}

    public Scoreboard getScoreboard() {
        return scoreboard == null ? Bukkit.getScoreboardManager().getMainScoreboard() : scoreboard;
    }

    public void setScoreboard(Scoreboard board) { scoreboard = board; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int food) { this.food = food; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public void setExp(float exp) { this.exp = exp; }
    public void setLevel(int level) { this.level = level; }
    public boolean isDead() { return dead; }

    @Override
    protected void changedWorld(World from) {
        Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
    }

    /** At zero health the player dies and, as the stand-in has no death screen, respawns at once. */
    @Override
    public void setHealth(double health) {
        // There is no range check here; Paper throws for health below zero or above the maximum.
        super.setHealth(health);
        if (health > 0 || dead) return;
        dead = true;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack it : getInventory().getContents()) if (it != null) drops.add(it);
        PlayerDeathEvent death = new PlayerDeathEvent(this, drops, Component.text(name + " died"));
        Bukkit.getPluginManager().callEvent(death);
        if (!death.getKeepInventory()) getInventory().clear();
        for (ItemStack it : death.getDrops()) getWorld().dropItem(getLocation(), it);
        if (death.deathMessage() != null) for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(death.deathMessage());
        forgetKiller();
        for (var e : getActivePotionEffects()) removePotionEffect(e.getType());
        // Respawn ignores beds and anchors and always starts from the first world's spawn.
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, Bukkit.getWorlds().getFirst().getSpawnLocation());
        Bukkit.getPluginManager().callEvent(respawn);
        dead = false;
        super.setHealth(20);
        food = 20;
        teleport(respawn.getRespawnLocation());
    }
}
