/*
 * Builds the fixed catalogue of powers. Each entry pairs an id, display name, description, kind,
 * icon material and weight with an effect that takes a Power.Use and returns either a text suffix
 * or null. The gear, sabotage and everyone builders wrap the common shapes: gear hands cloned
 * items to the user, sabotage applies a Hit to the use's target and warns them, and everyone
 * applies a Hit to a list of players. Effects change the match only through u.game(), and the
 * static helpers at the end build items, potions and effects, choose spawn spots and format
 * coordinates.
 */
package tech.quavonex.deathswap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Spider;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.util.Vector;

/** The power catalogue. */
final class Powers {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Powers() {
    }

    /**
     * Each call builds new Power objects and new template item stacks, and the list order matches
     * the order of the adds below.
     */
    static List<Power> all() {
        List<Power> l = new ArrayList<>();

        // ---------- GEAR: items handed to the user ----------
        l.add(gear("iron_kit", "Iron Kit",
                "Full iron armour, an iron sword and an iron pickaxe.", Material.IRON_CHESTPLATE, 10,
                item(Material.IRON_HELMET), item(Material.IRON_CHESTPLATE), item(Material.IRON_LEGGINGS),
                item(Material.IRON_BOOTS), item(Material.IRON_SWORD), item(Material.IRON_PICKAXE)));
        // enchanted takes alternating Enchantment and level arguments, so this gives one pair:
        // Sharpness at level 3.
        l.add(gear("diamond_blade", "Diamond Blade", "A diamond sword with Sharpness III.",
                Material.DIAMOND_SWORD, 6, enchanted(Material.DIAMOND_SWORD, Enchantment.SHARPNESS, 3)));
        // Two pairs: the loop in enchanted runs at i = 0 for Efficiency 5 and at i = 2 for
        // Unbreaking 3.
        l.add(gear("netherite_pick", "Netherite Pickaxe", "Efficiency V and Unbreaking III: dig traps fast.",
                Material.NETHERITE_PICKAXE, 5,
                enchanted(Material.NETHERITE_PICKAXE, Enchantment.EFFICIENCY, 5, Enchantment.UNBREAKING, 3)));
        l.add(gear("totem", "Totem of Undying", "Cheat death once.", Material.TOTEM_OF_UNDYING, 4,
                item(Material.TOTEM_OF_UNDYING)));
        // One stack of 8 pearls, not eight separate stacks.
        l.add(gear("ender_pearls", "Ender Pearls", "Eight pearls for getting out of a trap.",
                Material.ENDER_PEARL, 8, item(Material.ENDER_PEARL, 8)));
        l.add(gear("clutch_kit", "Clutch Kit", "A water bucket and hay bales for soft landings.",
                Material.WATER_BUCKET, 9, item(Material.WATER_BUCKET), item(Material.HAY_BLOCK, 8)));
        // Two separate stacks of one bucket each, handed out together.
        l.add(gear("lava", "Lava Buckets", "Two buckets of lava. You know what to do.",
                Material.LAVA_BUCKET, 8, item(Material.LAVA_BUCKET), item(Material.LAVA_BUCKET)));
        l.add(gear("golden_apples", "Golden Apples", "Three golden apples.", Material.GOLDEN_APPLE, 8,
                item(Material.GOLDEN_APPLE, 3)));
        l.add(gear("notch_apple", "Enchanted Golden Apple", "The good one.",
                Material.ENCHANTED_GOLDEN_APPLE, 3, item(Material.ENCHANTED_GOLDEN_APPLE)));
        l.add(gear("elytra", "Elytra", "Wings and 16 rockets.", Material.ELYTRA, 3, item(Material.ELYTRA),
                item(Material.FIREWORK_ROCKET, 16)));
        l.add(gear("bow", "Power Bow", "A bow with Power III and 32 arrows.", Material.BOW, 6,
                enchanted(Material.BOW, Enchantment.POWER, 3), item(Material.ARROW, 32)));
        l.add(gear("crossbow", "Quick Crossbow", "Quick Charge II and 24 arrows.", Material.CROSSBOW, 4,
                enchanted(Material.CROSSBOW, Enchantment.QUICK_CHARGE, 2), item(Material.ARROW, 24)));
        l.add(gear("tnt_kit", "TNT Kit", "Eight TNT and a flint and steel.", Material.TNT, 7,
                item(Material.TNT, 8), item(Material.FLINT_AND_STEEL)));
        l.add(gear("portal_kit", "Portal Kit", "Ten obsidian and a flint and steel.", Material.OBSIDIAN, 6,
                item(Material.OBSIDIAN, 10), item(Material.FLINT_AND_STEEL)));
        l.add(gear("beds", "Bed Bombs", "Three beds. They explode in the Nether and the End.",
                Material.RED_BED, 5, item(Material.RED_BED, 3)));
        l.add(gear("anchor", "Respawn Anchor", "An anchor and glowstone. It explodes outside the Nether.",
                Material.RESPAWN_ANCHOR, 4, item(Material.RESPAWN_ANCHOR), item(Material.GLOWSTONE, 4)));
        l.add(gear("cobwebs", "Cobwebs", "Sixteen cobwebs for slowing someone down.", Material.COBWEB, 7,
                item(Material.COBWEB, 16)));
        l.add(gear("dripstone", "Pointed Dripstone", "Sixteen spikes. Falling onto them hurts.",
                Material.POINTED_DRIPSTONE, 5, item(Material.POINTED_DRIPSTONE, 16)));
        l.add(gear("powder_snow", "Powder Snow", "Two buckets of powder snow: sink, freeze.",
                Material.POWDER_SNOW_BUCKET, 5,
                item(Material.POWDER_SNOW_BUCKET), item(Material.POWDER_SNOW_BUCKET)));
        l.add(gear("trap_blocks", "Trap Blocks", "Sixteen magma blocks and sixteen sand.", Material.MAGMA_BLOCK, 6,
                item(Material.MAGMA_BLOCK, 16), item(Material.SAND, 16)));
        l.add(gear("builder", "Builder's Stack", "64 cobblestone and 16 scaffolding.", Material.COBBLESTONE, 8,
                item(Material.COBBLESTONE, 64), item(Material.SCAFFOLDING, 16)));
        l.add(gear("food", "Steak Dinner", "32 cooked beef.", Material.COOKED_BEEF, 7,
                item(Material.COOKED_BEEF, 32)));
        l.add(gear("shield", "Shield", "Blocks arrows, blasts and swords.", Material.SHIELD, 5,
                item(Material.SHIELD)));
        // The stack carries only a base PotionType, so the time in the description is text only
        // and the potion's duration comes from the LONG_ type.
        l.add(gear("fire_res", "Fire Resistance",
                "A potion of Fire Resistance (8:00). Lava traps, what lava traps?",
                Material.MAGMA_CREAM, 6, potion(PotionType.LONG_FIRE_RESISTANCE)));
        l.add(gear("slow_fall", "Slow Falling", "Two potions of Slow Falling (4:00).",
                Material.PHANTOM_MEMBRANE, 6,
                potion(PotionType.LONG_SLOW_FALLING), potion(PotionType.LONG_SLOW_FALLING)));
        l.add(gear("water_breathing", "Water Breathing", "A potion of Water Breathing (8:00).",
                Material.PUFFERFISH, 3, potion(PotionType.LONG_WATER_BREATHING)));
        l.add(gear("invisibility", "Invisibility", "A potion of Invisibility (8:00).",
                Material.FERMENTED_SPIDER_EYE, 3, potion(PotionType.LONG_INVISIBILITY)));
        l.add(gear("strength", "Strength", "A potion of Strength II.", Material.BLAZE_POWDER, 4,
                potion(PotionType.STRONG_STRENGTH)));
        l.add(gear("regeneration", "Regeneration", "Two potions of Regeneration II.", Material.GHAST_TEAR, 4,
                potion(PotionType.STRONG_REGENERATION), potion(PotionType.STRONG_REGENERATION)));

        // ---------- TWIST: lives, the swap clock and positions ----------
        l.add(new Power("extra_life", "Extra Life", "One more life.", Power.Kind.TWIST, Material.HEART_OF_THE_SEA, 2,
                u -> {
                    // The life count is read after addLife, so the returned text shows the new
                    // total.
                    u.game().addLife(u.user());
                    return "<gray>(now " + u.game().lives(u.user()) + " lives)</gray>";
                }));
        l.add(new Power("swap_shield", "Swap Shield", "You sit out the next swap and stay where you are.",
                Power.Kind.TWIST, Material.SHULKER_SHELL, 4, u -> {
                    u.game().shield(u.user());
                    // An empty string means the use succeeded with no extra text to add.
                    return "";
                }));
        l.add(new Power("swap_now", "Swap Now", "Everyone swaps in 10 seconds.", Power.Kind.TWIST, Material.CLOCK, 3,
                u -> {
                    // The argument matches the 10 seconds in the returned text, and fast_clock
                    // below passes 30 in the same way.
                    u.game().swapWithin(10);
                    return "<yellow>- swap in 10 seconds!</yellow>";
                }));
        l.add(new Power("fast_clock", "Fast Clock", "The next swap comes within 30 seconds.", Power.Kind.TWIST,
                Material.REDSTONE, 3, u -> {
                    u.game().swapWithin(30);
                    return "<yellow>- swap within 30 seconds!</yellow>";
                }));
        l.add(new Power("slow_clock", "Slow Clock", "The next swap comes 2 minutes later.", Power.Kind.TWIST,
                Material.SLIME_BALL, 3, u -> {
                    u.game().delaySwap(120);
                    return "<gray>- the next swap is 2 minutes later</gray>";
                }));
        l.add(new Power("body_double", "Body Double", "Swap places with a random player, right now.",
                Power.Kind.TWIST, Material.ENDER_EYE, 4, u -> {
                    // With no target available, null is returned and no swap takes place.
                    Player t = u.target();
                    if (t == null) {
                        return null;
                    }
                    u.game().swapPair(u.user(), t);
                    return "<gray>with</gray> <white>" + t.getName() + "</white>";
                }));
        l.add(new Power("radar", "Radar",
                "See where everyone is, and make them glow for 15 seconds.", Power.Kind.TWIST, Material.COMPASS, 5,
                u -> {
                    // With no opponents the power returns null before any message or effect.
                    List<Player> them = u.game().opponents(u.user());
                    if (them.isEmpty()) {
                        return null;
                    }
                    for (Player t : them) {
                        // Each opponent's position goes only to the user through tell, formatted
                        // by where(), for example "Nether 12, 64, -300".
                        u.game().tell(u.user(), "<gray>" + t.getName() + ":</gray> <white>"
                                + where(t.getLocation()) + "</white>");
                        // 15 seconds becomes 300 ticks in effect(), and amplifier 0 is Glowing I.
                        effect(t, PotionEffectType.GLOWING, 15, 0);
                    }
                    return "";
                }));

        // ---------- SABOTAGE: lands on one opponent ----------
        l.add(sabotage("warden", "Warden Call", "A Warden rises next to a random player.",
                Material.SCULK_SHRIEKER, 3, (u, t) -> {
                    // beside() looks for a standable block 3 away and falls back to the target's
                    // own location, so the Warden can spawn right on them.
                    Location at = beside(t, 3);
                    Warden w = at.getWorld().spawn(at, Warden.class);
                    w.setAnger(t, 150);
                    w.setTarget(t);
                }));
        l.add(sabotage("tnt_drop", "TNT Drop", "Four lit TNT at a random player's feet.", Material.TNT, 5,
                (u, t) -> {
                    for (int i = 0; i < 4; i++) {
                        // The x and z offsets are each in the range -1 up to (but not including)
                        // 1, and 0.2 lifts the TNT slightly off the ground.
                        Location at = t.getLocation().add(u.random().nextDouble() * 2 - 1, 0.2,
                                u.random().nextDouble() * 2 - 1);
                        // nextInt(30) gives 0 to 29, so the fuse is 40 to 69 ticks, about 2 to 3.5
                        // seconds.
                        int fuse = 40 + u.random().nextInt(30);
                        at.getWorld().spawn(at, TNTPrimed.class, tnt -> tnt.setFuseTicks(fuse));
                    }
                }));
        l.add(sabotage("nether_trip", "Nether Trip",
                "Sends a random player to the Nether (or out of it).", Material.NETHERRACK, 4,
                (u, t) -> u.game().sendThroughNether(t)));
        l.add(sabotage("end_trip", "One-Way Ticket", "Sends a random player to the End.",
                Material.END_PORTAL_FRAME, 1, (u, t) -> u.game().sendToEnd(t)));
        l.add(sabotage("thunder", "Thunder Strike", "Three lightning bolts on a random player.",
                Material.LIGHTNING_ROD, 5, (u, t) -> {
                    for (int i = 0; i < 3; i++) {
                        // Bolts are scheduled at 0, 12 and 24 ticks; each one checks online status
                        // and life when it runs, because the target may leave or die in between.
                        u.game().later(i * 12L, () -> {
                            if (t.isOnline() && u.game().isAlive(t)) {
                                // The location is read when the bolt fires, so later bolts follow
                                // a moving target.
                                t.getWorld().strikeLightning(t.getLocation());
                            }
                        });
                    }
                }));
        l.add(sabotage("creepers", "Creeper Surprise", "Three creepers around a random player.",
                Material.CREEPER_HEAD, 5, (u, t) -> {
                    for (int i = 0; i < 3; i++) {
                        // Each creeper gets its own beside() roll, so the three can land on
                        // different sides or all on the target's own spot.
                        Creeper c = t.getWorld().spawn(beside(t, 3), Creeper.class);
                        c.setTarget(t);
                    }
                }));
        l.add(sabotage("phantoms", "Night Shift", "Four phantoms circle a random player.",
                Material.PHANTOM_MEMBRANE, 4, (u, t) -> {
                    for (int i = 0; i < 4; i++) {
                        // The x and z offsets are whole numbers from -4 to 4 and the spawn is 12
                        // blocks up; that block is not checked before spawning.
                        Phantom p = t.getWorld().spawn(
                                t.getLocation().add(u.random().nextInt(9) - 4, 12,
                                        u.random().nextInt(9) - 4),
                                Phantom.class);
                        p.setTarget(t);
                    }
                }));
        l.add(sabotage("silverfish", "Infestation", "Eight silverfish at a random player's feet.",
                Material.INFESTED_STONE, 5, (u, t) -> {
                    for (int i = 0; i < 8; i++) {
                        // Distance 2 keeps the eight silverfish closer than the mobs above, each
                        // on its own beside() roll.
                        t.getWorld().spawn(beside(t, 2), Silverfish.class).setTarget(t);
                    }
                }));
        l.add(sabotage("up_you_go", "Up You Go", "A random player floats up for six seconds.",
                Material.FEATHER, 5, (u, t) -> effect(t, PotionEffectType.LEVITATION, 6, 3)));
        l.add(sabotage("launch", "Launch", "Throws a random player high into the air.",
                Material.SLIME_BLOCK, 4, (u, t) -> {
                    // The player is dismounted first so the throw moves the player instead of
                    // leaving them seated in the vehicle.
                    if (t.isInsideVehicle()) {
                        t.leaveVehicle();
                    }
                    // Horizontal speed is replaced by zero, so this is a straight vertical throw.
                    t.setVelocity(new Vector(0, 2.2, 0));
                }));
        l.add(sabotage("anvils", "Anvil Rain", "Five anvils fall on a random player.", Material.ANVIL, 4,
                (u, t) -> {
                    for (int i = 0; i < 5; i++) {
                        // The x and z offsets are -0.5, 0.5 or 1.5 from the player's exact
                        // position, and the heights are 12, 14, 16, 18 and 20 for i = 0 to 4,
                        // which stacks the anvils.
                        Location at = t.getLocation().add(u.random().nextInt(3) - 1 + 0.5,
                                12 + i * 2, u.random().nextInt(3) - 1 + 0.5);
                        // An anvil whose spawn block is not passable is skipped, so fewer than
                        // five may fall.
                        if (at.getBlock().isPassable()) {
                            FallingBlock fb = at.getWorld().spawnFallingBlock(at,
                                    Material.ANVIL.createBlockData());
                            // Damage is 2 per block fallen, capped at 30, and setDropItem(false)
                            // means no anvil item is left if it breaks.
                            fb.setHurtEntities(true);
                            fb.setDamagePerBlock(2f);
                            fb.setMaxDamage(30);
                            fb.setDropItem(false);
                        }
                    }
                }));
        l.add(sabotage("cage", "Cobweb Cage", "Wraps a random player in cobwebs.", Material.COBWEB, 4,
                (u, t) -> {
                    // The loops cover a 3 by 2 by 3 box at feet and head height, up to 18 blocks,
                    // including the two blocks the player stands in.
                    Block feet = t.getLocation().getBlock();
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = 0; dy <= 1; dy++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                Block b = feet.getRelative(dx, dy, dz);
                                // Only air, short grass and snow are replaced, so solid blocks and
                                // other plants stay.
                                if (b.getType().isAir() || b.getType() == Material.SHORT_GRASS
                                        || b.getType() == Material.SNOW) {
                                    b.setType(Material.COBWEB);
                                }
                            }
                        }
                    }
                }));
        l.add(sabotage("junk", "Junk Mail", "Fills a random player's empty slots with dirt.", Material.DIRT, 4,
                (u, t) -> {
                    PlayerInventory inv = t.getInventory();
                    // Slots 0 to 35 are the hotbar and main storage; armour and off-hand slots are
                    // left alone. Filled slots are kept and only empty ones get 64 dirt.
                    for (int s = 0; s < 36; s++) {
                        if (inv.getItem(s) == null || inv.getItem(s).getType().isAir()) {
                            inv.setItem(s, item(Material.DIRT, 64));
                        }
                    }
                }));
        l.add(sabotage("pickpocket", "Pickpocket",
                "Trade what's in your hand for what's in a random player's hand.", Material.LEAD, 3, (u, t) -> {
                    ItemStack mine = u.user().getInventory().getItemInMainHand();
                    ItemStack theirs = t.getInventory().getItemInMainHand();
                    // If either held item is a token from picks(), nothing is traded, but the
                    // sabotage wrapper still warns the target because the Hit returns normally.
                    if (u.game().picks().isToken(mine) || u.game().picks().isToken(theirs)) {
                        return;
                    }
                    // The two stack objects are exchanged as they are, with no copies made.
                    u.user().getInventory().setItemInMainHand(theirs);
                    t.getInventory().setItemInMainHand(mine);
                }));

        // ---------- several players at once, or the world ----------
        l.add(everyone("blackout", "Blackout", "Every other player is blinded for 20 seconds.",
                Material.INK_SAC, 5, false, (u, t) -> {
                    // Both effects last 20 seconds, which is 400 ticks, at level I.
                    effect(t, PotionEffectType.BLINDNESS, 20, 0);
                    effect(t, PotionEffectType.DARKNESS, 20, 0);
                }));
        l.add(everyone("heavy_hands", "Heavy Hands",
                "Every other player digs at a crawl for a minute.", Material.WOODEN_PICKAXE, 5, false,
                (u, t) -> effect(t, PotionEffectType.MINING_FATIGUE, 60, 2)));
        l.add(everyone("molasses", "Molasses", "Every other player is slowed for 20 seconds.",
                Material.HONEY_BLOCK, 5, false, (u, t) -> effect(t, PotionEffectType.SLOWNESS, 20, 2)));
        l.add(everyone("hunger_pangs", "Hunger Pangs", "Every other player gets very hungry.",
                Material.ROTTEN_FLESH, 4, false, (u, t) -> {
                    // Food is capped at 4 and never raised, so a player at 2 stays at 2;
                    // saturation then goes to 0 and Hunger III runs for 30 seconds.
                    t.setFoodLevel(Math.min(t.getFoodLevel(), 4));
                    t.setSaturation(0);
                    effect(t, PotionEffectType.HUNGER, 30, 2);
                }));
        l.add(everyone("butterfingers", "Butterfingers", "Every other player drops what's in their hand.",
                Material.STICK, 5, false, (u, t) -> {
                    ItemStack hand = t.getInventory().getItemInMainHand();
                    // An empty hand or a picks() token means no drop for this player, though the
                    // everyone wrapper still warns them.
                    if (hand.getType().isAir() || u.game().picks().isToken(hand)) {
                        return;
                    }
                    // The hand is cleared before dropping the same stack, so only one copy of the
                    // item exists afterward.
                    t.getInventory().setItemInMainHand(null);
                    Item dropped = t.getWorld().dropItem(t.getEyeLocation(), hand);
                    // The throw follows the player's facing at 0.4 times its length with the
                    // vertical part set to 0.2, and a 40 tick pickup delay keeps the item out of
                    // reach for 2 seconds.
                    dropped.setVelocity(t.getLocation().getDirection().multiply(0.4).setY(0.2));
                    dropped.setPickupDelay(40);
                }));
        // The per-player Hit is empty and the storm comes from the once action; because once is
        // set, it runs even when no players are listed.
        l.add(everyone("thunderstorm", "Thunderstorm", "Night falls and a storm rolls in.",
                Material.TRIDENT, 3, true, (u, t) -> {
                }, u -> u.game().storm()));
        // self is true, so the list is every playing player including the user and the kind is
        // CHAOS.
        l.add(everyone("rush_hour", "Rush Hour", "Everyone gets Speed III and Haste II for a minute.",
                Material.SUGAR, 3, true, (u, t) -> {
                    effect(t, PotionEffectType.SPEED, 60, 2);
                    effect(t, PotionEffectType.HASTE, 60, 1);
                }));
        l.add(everyone("moon_gravity", "Moon Gravity",
                "Everyone jumps high and falls slowly for 30 seconds.", Material.END_STONE, 3, true,
                (u, t) -> {
                    effect(t, PotionEffectType.JUMP_BOOST, 30, 2);
                    effect(t, PotionEffectType.SLOW_FALLING, 30, 0);
                }));
        l.add(everyone("mob_rain", "It's Raining Mobs", "A hostile mob drops on everyone.",
                Material.ZOMBIE_HEAD, 3, true, (u, t) -> {
                    // One of four hostile kinds is picked at random for each player.
                    Class<? extends Monster> kind = List.of(Zombie.class,
                            Skeleton.class, Spider.class, Creeper.class).get(u.random().nextInt(4));
                    // The mob spawns 8 blocks above the player, and only if that block is
                    // passable, so a player under a low roof gets none.
                    Location above = t.getLocation().add(0, 8, 0);
                    if (above.getBlock().isPassable()) {
                        t.getWorld().spawn(above, kind).setTarget(t);
                    }
                }));
        l.add(new Power("hotbar_shuffle", "Hotbar Shuffle", "Everyone's hotbar moves to another player.",
                Power.Kind.CHAOS, Material.CHEST, 2, u -> {
                    // The shuffle needs at least two playing players; otherwise null is returned
                    // and nothing changes.
                    if (u.game().playing().size() < 2) {
                        return null;
                    }
                    u.game().shuffleHotbars();
                    return "";
                }));

        // List.copyOf returns an unmodifiable list, so callers cannot add or remove powers.
        return List.copyOf(l);
    }

    // ----------------------------------------------------------------- builders

    private static Power gear(String id, String name, String description, Material icon, int weight,
                              ItemStack... items) {
        // The item stacks are templates built once in all(); each use clones them, so every give
        // gets fresh stacks and the templates are never handed out.
        return new Power(id, name, description, Power.Kind.GEAR, icon, weight, u -> {
            u.game().give(u.user(),
                    Arrays.stream(items).map(ItemStack::clone).toArray(ItemStack[]::new));
            return "";
        });
    }

    /**
     * A per-player action that receives the Use and the player it lands on; the builders decide
     * which players those are.
     */
    private interface Hit {
        void on(Power.Use u, Player target);
    }

    /**
     * Returns null with no Hit and no warning when the use has no target; otherwise it runs the
     * Hit, warns the target and returns "on" plus the target's name.
     */
    private static Power sabotage(String id, String name, String description, Material icon, int weight,
                                  Hit hit) {
        return new Power(id, name, description, Power.Kind.SABOTAGE, icon, weight, u -> {
            Player t = u.target();
            if (t == null) {
                return null;
            }
            hit.on(u, t);
            u.game().warn(t, "<red>" + u.user().getName() + " used " + name + " on you!</red>");
            return "<gray>on</gray> <white>" + t.getName() + "</white>";
        });
    }

    /**
     * Same as the full builder with no once action, so an empty player list makes the use return
     * null.
     */
    private static Power everyone(String id, String name, String description, Material icon, int weight,
                                  boolean self, Hit hit) {
        return everyone(id, name, description, icon, weight, self, hit, null);
    }

    /**
     * self picks both the kind (CHAOS or SABOTAGE) and the list (all playing players or the user's
     * opponents). A forced target replaces that list with just one player, whatever self is. The
     * once action runs before the per-player loop, and with it set the use never returns null. For
     * example, blackout with three opponents gives three Hits and three warnings.
     */
    private static Power everyone(String id, String name, String description, Material icon, int weight,
                                  boolean self, Hit hit, Consumer<Power.Use> once) {
        return new Power(id, name, description, self ? Power.Kind.CHAOS : Power.Kind.SABOTAGE, icon, weight, u -> {
            List<Player> them = self ? u.game().playing() : u.game().opponents(u.user());
            if (u.forcedTarget() != null) {
                them = List.of(u.forcedTarget());
            }
            if (them.isEmpty() && once == null) {
                return null;
            }
            if (once != null) {
                once.accept(u);
            }
            for (Player t : them) {
                hit.on(u, t);
                // The user is skipped when warning, so a self-including power like rush_hour does
                // not warn the one who used it.
                if (!t.equals(u.user())) {
                    u.game().warn(t, "<" + (self ? "light_purple" : "red") + ">"
                            + u.user().getName() + " used " + name + "!</"
                            + (self ? "light_purple" : "red") + ">");
                }
            }
            return "";
        });
    }

    // ---------------------------------------------------------------- item kit

    static ItemStack item(Material m) {
        return new ItemStack(m);
    }

    static ItemStack item(Material m, int amount) {
        return new ItemStack(m, amount);
    }

    /** An item followed by (Enchantment, level) pairs. */
    static ItemStack enchanted(Material m, Object... pairs) {
        // Arguments are read two at a time; with four of them the loop runs at i = 0 and i = 2. An
        // odd last argument is ignored by the i + 1 bound, and an argument of the wrong type makes
        // the cast throw.
        ItemStack it = new ItemStack(m);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // addUnsafeEnchantment skips Bukkit's level and item checks, so any level can be set
            // on any item.
            it.addUnsafeEnchantment((Enchantment) pairs[i], (Integer) pairs[i + 1]);
        }
        return it;
    }

    static ItemStack potion(PotionType type) {
        ItemStack it = new ItemStack(Material.POTION);
        // editMeta runs the lambda on the item's PotionMeta and writes the changed meta back to
        // the stack.
        it.editMeta(PotionMeta.class, meta -> meta.setBasePotionType(type));
        return it;
    }

    static void effect(Player p, PotionEffectType type, int seconds, int amplifier) {
        // Seconds become ticks at 20 per second, and amplifier 0 is level I: effect(t, SLOWNESS,
        // 20, 2) gives 400 ticks of Slowness III. The flags mean not ambient, with particles and
        // an icon shown.
        p.addPotionEffect(new PotionEffect(type, seconds * 20, amplifier, false, true, true));
    }

    /** A safe spot beside the player, `distance` away, or the player's own spot if none is found. */
    static Location beside(Player p, int distance) {
        // Tries up to 12 random angles on a circle of radius distance at the player's own height.
        // A spot is accepted when its block and the one above it are passable and the block below
        // is not, and the result is that block's centre at its base height.
        Location base = p.getLocation();
        // A fresh Random is made on each call, separate from the Use's random source.
        var r = new Random();
        for (int i = 0; i < 12; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            Location at = base.clone().add(Math.cos(a) * distance, 0, Math.sin(a) * distance);
            Block b = at.getBlock();
            if (b.isPassable() && b.getRelative(0, 1, 0).isPassable() && !b.getRelative(0, -1, 0).isPassable()) {
                return b.getLocation().add(0.5, 0, 0.5);
            }
        }
        return base;
    }

    static String where(Location at) {
        // The prefix names the Nether or the End; the overworld and any other environment get no
        // prefix.
        String dim = switch (at.getWorld().getEnvironment()) {
            case NETHER -> "Nether ";
            case THE_END -> "End ";
            default -> "";
        };
        return dim + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ();
    }

    private static boolean online(Player p) {
        return p != null && Bukkit.getPlayer(p.getUniqueId()) != null;
    }
}
