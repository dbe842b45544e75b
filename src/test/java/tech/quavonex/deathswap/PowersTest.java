/*
 * Checks the power star, the pick menu and the powers' effects in a running round, through
 * scripted commands and the methods of Picks and Game. Picks keeps each player's offer and a
 * nether star tagged with its key; using the star opens a menu, and a click passes the chosen
 * power's id to Game.choose, after which the offer and the star are gone. A power that finds
 * nobody leaves the other choices on offer. A star with no inventory room waits until a slot frees
 * up and is never dropped.
 */
package tech.quavonex.deathswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The star, the pick menu and the powers, used through picks and /ds give. */
class PowersTest extends ServerHarness {

    /**
     * Scans every slot, since the star lands in any free slot once the last hotbar slot is taken.
     */
    private boolean hasStar(Player p) {
        for (ItemStack it : p.getInventory().getContents()) if (game().picks().isToken(it)) return true;
        return false;
    }

    /**
     * Throws when the id is not among the game's powers, so a typo fails the test at once.
     */
    private Power power(String id) {
        return game().powers().stream().filter(p -> p.id().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void theStarOpensTheMenuAndAClickUsesThePower() {
        // Outside a running round /ds pick is refused.
        run("join alice", "as alice ds pick");
        assertTrue(said().contains("[alice] [DEATH SWAP] You're not in a running game."));
        // Shortens the pick interval so an offer arrives within the wait below.
        run("ds set pick-every 5");
        round("alice", "bob");
        run("as alice ds pick");
        // Right after the start there is no offer yet, so Picks.open answers with its waiting
        // message.
        assertTrue(said().contains("[alice] [DEATH SWAP] Nothing to pick right now"));
        run("wait 120");
        assertTrue(said().contains("[alice] actionbar: ★ A new power to pick - right-click the star"));
        Player alice = player("alice");
        // With the last hotbar slot free, placeStar puts the star in slot 8; a plain nether star
        // without the key is no token.
        assertTrue(game().picks().isToken(alice.getInventory().getItem(8)));
        assertFalse(game().picks().isToken(new ItemStack(Material.NETHER_STAR)));

        // Holding slot 8 and using it reaches onUse, which cancels the use and opens the menu for
        // the player holding the offer.
        run("hold alice 8", "use alice");
        List<Power> offer = game().picks().offer(alice);
        assertEquals(3, offer.size());
        // Menu slot i shows the icon of offer entry i, which is how onClick maps a clicked slot
        // back to a power.
        assertEquals(offer.get(1).icon(), alice.openedInventory().getItem(1).getType());
        // Clicking slot 0 drops the menu, closes it and hands the first power's id to Game.choose,
        // and the other player hears the use.
        run("click alice 0");
        assertTrue(said().contains("[bob] [DEATH SWAP] alice used " + offer.getFirst().name()));
        assertNull(alice.openedInventory());
        assertTrue(game().picks().offer(alice).isEmpty());
        assertFalse(hasStar(alice));
    }

    @Test
    void aPowerThatFindsNobodyOffersTheRestAgain() {
        round("alice");
        Player alice = player("alice");
        // Sets the offer directly: radar first, which finds no opponent with alice alone, then
        // iron_kit.
        game().picks().offer(alice, List.of(power("radar"), power("iron_kit")));
        run("as alice ds pick", "click alice 0");
        assertTrue(said().contains("Radar had nobody to hit - pick another."));
        // The power that failed leaves the offer, the rest stays, and so does the star.
        assertEquals(List.of(power("iron_kit")), game().picks().offer(alice));
        assertTrue(hasStar(alice));
        run("as alice ds pick", "click alice 0");
        assertTrue(said().contains("alice used Iron Kit"));
        assertEquals(Material.IRON_HELMET, alice.getInventory().getItem(0).getType());
    }

    @Test
    void aStarWithNoRoomWaitsForRoomAndNeverDrops() {
        run("ds set pick-every 5");
        round("alice", "bob");
        // After junk is given to bob, the offer that comes finds no slot for the star and tells
        // him to use /ds pick.
        run("as alice ds give junk bob", "wait 120");
        Player bob = player("bob");
        assertTrue(said().contains("[bob] [DEATH SWAP] No room for the star - /ds pick opens your choices."));
        assertFalse(hasStar(bob));
        // Freeing slot 3 gives placeStar a place: slot 8 is still taken, so firstEmpty yields 3.
        bob.getInventory().setItem(3, null);
        run("wait 20");
        assertTrue(game().picks().isToken(bob.getInventory().getItem(3)));
        // onDeath strips the star from the drops, so no item lying in the world is a token.
        run("kill bob");
        assertTrue(bob.getWorld().getEntities().stream().noneMatch(e -> e instanceof org.bukkit.entity.Item i
                && game().picks().isToken(i.getItemStack())));
    }

    @Test
    void givePowersOfEachKind() {
        round("alice", "bob");
        Player alice = player("alice");
        Player bob = player("bob");
        // One give of each kind, none naming a target, so the sabotage picks its only opponent,
        // bob.
        run("as alice ds give iron_kit", "as alice ds give extra_life", "as alice ds give tnt_drop",
                "as alice ds give rush_hour");
        String s = said();
        assertEquals(Material.IRON_SWORD, alice.getInventory().getItem(4).getType());
        // Extra Life starts from the default 3 and reports the new count, 4, as its detail.
        assertTrue(s.contains("alice used Extra Life (now 4 lives)"));
        assertEquals(4, game().lives(alice));
        assertTrue(s.contains("[bob] [DEATH SWAP] alice used TNT Drop on you!"));
        assertTrue(s.contains("alice used TNT Drop on bob"));
        Location at = bob.getLocation();
        // TNT Drop must leave four primed TNT within one block of bob on both x and z.
        assertEquals(4, bob.getWorld().getEntities().stream().filter(e -> e instanceof TNTPrimed
                && Math.abs(e.getLocation().getX() - at.getX()) <= 1 && Math.abs(e.getLocation().getZ() - at.getZ()) <= 1).count());
        // Rush Hour gives speed to both players, the user included.
        for (Player p : List.of(alice, bob)) {
            assertTrue(p.getActivePotionEffects().stream().anyMatch(e -> e.getType() == PotionEffectType.SPEED));
        }
        // The user gets the plain line, and the line break pins that line's end, while others get
        // it with an exclamation mark.
        assertTrue(s.contains("[alice] [DEATH SWAP] alice used Rush Hour\n"));
        assertTrue(s.contains("[bob] [DEATH SWAP] alice used Rush Hour!"));
    }

    @Test
    void giveOnANamedPlayerAndItsRefusals() {
        // The refusals come before any round: outside a game, an unknown id, and no id at all,
        // which gets the usage.
        run("join alice", "op alice", "as alice ds give iron_kit", "as alice ds give nope", "as alice ds give");
        String s = said();
        assertTrue(s.contains("Powers only work in a running game you're in"));
        assertTrue(s.contains("No power called nope."));
        assertTrue(s.contains("/ds give <power> [target]"));
        round("alice", "bob", "carol");
        Location a = player("alice").getLocation();
        Location c = player("carol").getLocation();
        // A named target becomes forcedTarget, so carol is hit instead of a random pick between
        // bob and carol.
        run("as alice ds give body_double carol");
        assertTrue(said().contains("alice used Body Double with carol"));
        // Body Double swaps the two places: alice now has carol's old x and carol has alice's.
        assertEquals(c.getX(), player("alice").getLocation().getX());
        assertEquals(a.getX(), player("carol").getLocation().getX());
    }

    @Test
    void sabotageAloneFindsNobody() {
        round("alice");
        // Alone in the round, target finds no opponent and returns null, so the effect reports
        // nobody to hit.
        run("as alice ds give tnt_drop");
        assertTrue(said().contains("[alice] [DEATH SWAP] TNT Drop had nobody to hit - pick another."));
    }
}
