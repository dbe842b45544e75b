package tech.quavonex.deathswap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

/** Each player's standing power offer, the star that stands for it, and the menu to pick from. */
final class Picks implements Listener {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /** The star goes to the last hotbar slot when that is free. */
    private static final int STAR_SLOT = 8;

    /** A menu as it was opened, so a click maps to the power shown in that slot. */
    private record Menu(Inventory inventory, List<Power> powers) {}

    private final Game game;
    /** Marks the star as ours: a plain nether star is no token. */
    private final NamespacedKey key;
    private final Map<UUID, List<Power>> offers = new HashMap<>();
    private final Map<UUID, Menu> menus = new HashMap<>();

    Picks(QuavonexDeathSwap plugin, Game game) {
        this.game = game;
        this.key = new NamespacedKey(plugin, "power_star");
    }

    /** Keeps the offer and hands out the star; false when there is no room for it. */
    boolean offer(Player p, List<Power> choices) {
        offers.put(p.getUniqueId(), List.copyOf(choices));
        return hasStar(p) || placeStar(p);
    }

    List<Power> offer(Player p) {
        return offers.getOrDefault(p.getUniqueId(), List.of());
    }

    /** No offer now: the offer and the star go. */
    void idle(Player p) {
        offers.remove(p.getUniqueId());
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) if (isToken(inv.getItem(i))) inv.setItem(i, null);
    }

    /** Puts a lost or unplaced star back once there is room. */
    void ensure(Player p) {
        if (offers.containsKey(p.getUniqueId()) && !hasStar(p)) placeStar(p);
    }

    void open(Player p) {
        List<Power> offer = offer(p);
        if (offer.isEmpty()) {
            game.tell(p, "<gray>Nothing to pick right now - wait for the star.</gray>");
            return;
        }
        Inventory inv = Bukkit.createInventory(null, 9, MM.deserialize("<dark_purple>Pick a power</dark_purple>"));
        for (int i = 0; i < offer.size(); i++) {
            Power pw = offer.get(i);
            ItemStack icon = new ItemStack(pw.icon());
            icon.editMeta(m -> {
                m.displayName(MM.deserialize("<!italic>" + pw.mini()));
                m.lore(List.of(MM.deserialize("<!italic><gray>" + pw.description() + "</gray>")));
            });
            inv.setItem(i, icon);
        }
        menus.put(p.getUniqueId(), new Menu(inv, offer));
        p.openInventory(inv);
    }

    boolean isToken(ItemStack it) {
        return it != null && it.getType() == Material.NETHER_STAR && it.hasItemMeta()
                && it.getItemMeta().getPersistentDataContainer().has(key);
    }

    void forget(Player p) {
        idle(p);
        if (menus.remove(p.getUniqueId()) != null) p.closeInventory();
    }

    void forgetAll() {
        Set<UUID> known = new HashSet<>(offers.keySet());
        known.addAll(menus.keySet());
        for (UUID id : known) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) forget(p);
        }
        offers.clear();
        menus.clear();
    }

    private boolean hasStar(Player p) {
        for (ItemStack it : p.getInventory().getContents()) if (isToken(it)) return true;
        return false;
    }

    private boolean placeStar(Player p) {
        PlayerInventory inv = p.getInventory();
        int slot = inv.getItem(STAR_SLOT) == null ? STAR_SLOT : inv.firstEmpty();
        if (slot < 0) return false;
        ItemStack star = new ItemStack(Material.NETHER_STAR);
        star.editMeta(m -> {
            m.displayName(MM.deserialize("<!italic><yellow>\u2605 Pick a power</yellow> <gray>(right-click)</gray>"));
            m.getPersistentDataContainer().set(key, PersistentDataType.BOOLEAN, true);
        });
        inv.setItem(slot, star);
        return true;
    }

    // --- events -----------------------------------------------------------

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        if (!isToken(e.getItem())) return;
        // The star is never placed or used as an item.
        e.setCancelled(true);
        // Every copy's Picks hears this; the one holding the offer opens it.
        if (e.getAction().isRightClick() && offers.containsKey(e.getPlayer().getUniqueId())) open(e.getPlayer());
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        Menu m = menus.get(e.getWhoClicked().getUniqueId());
        if (m == null || e.getInventory() != m.inventory()) return;
        // Nothing is ever taken out of the menu.
        e.setCancelled(true);
        int slot = e.getSlot();
        if (e.getClickedInventory() != m.inventory() || slot < 0 || slot >= m.powers().size()
                || !(e.getWhoClicked() instanceof Player p)) return;
        menus.remove(p.getUniqueId());
        p.closeInventory();
        game.choose(p, m.powers().get(slot).id());
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        if (isToken(e.getItemDrop().getItemStack())) e.setCancelled(true);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        e.getDrops().removeIf(this::isToken);
    }
}
