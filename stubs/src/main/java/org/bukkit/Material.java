// Stand-in (not the real Paper API): the blocks and items the plug-in and the generator use.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Only the constants listed exist in this stub, so Material.valueOf fails for any other name that
 * Paper knows; stack sizes and solidity are fixed values given here.
 */
public enum Material {
    AIR, WATER, LAVA, FIRE, SHORT_GRASS, SNOW, COBWEB,
    STONE(true), DIRT(true), GRASS_BLOCK(true), BEDROCK(true), NETHERRACK(true), END_STONE(true), OBSIDIAN(true),
    COBBLESTONE(true), SAND(true), MAGMA_BLOCK(true), HAY_BLOCK(true), TNT(true), SLIME_BLOCK(true),
    HONEY_BLOCK(true), INFESTED_STONE(true), GLOWSTONE(true), RESPAWN_ANCHOR(true), END_PORTAL_FRAME(true),
    ANVIL(true), CHEST(true), LIGHTNING_ROD(true), SCULK_SHRIEKER(true), POINTED_DRIPSTONE(true),
    SCAFFOLDING(true),
    IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1), IRON_SWORD(1), IRON_PICKAXE(1),
    DIAMOND_SWORD(1), NETHERITE_PICKAXE(1), WOODEN_PICKAXE(1), TOTEM_OF_UNDYING(1), WATER_BUCKET(1),
    LAVA_BUCKET(1), POWDER_SNOW_BUCKET(1), ELYTRA(1), BOW(1), CROSSBOW(1), FLINT_AND_STEEL(1), RED_BED(1),
    SHIELD(1), POTION(1), TRIDENT(1), ENDER_PEARL(16),
    ARROW, BLAZE_POWDER, CLOCK, COMPASS, COOKED_BEEF, CREEPER_HEAD, ENCHANTED_GOLDEN_APPLE, ENDER_EYE,
    FEATHER, FERMENTED_SPIDER_EYE, FIREWORK_ROCKET, GHAST_TEAR, GOLDEN_APPLE, HEART_OF_THE_SEA, INK_SAC, LEAD,
    MAGMA_CREAM, NETHER_STAR, PHANTOM_MEMBRANE, PUFFERFISH, REDSTONE, ROTTEN_FLESH, SHULKER_SHELL, SLIME_BALL,
    STICK, SUGAR, ZOMBIE_HEAD;

    private final int maxStack;
    private final boolean solid;

    Material() { this(64, false); }
    Material(int maxStack) { this(maxStack, false); }
    Material(boolean solid) { this(64, solid); }

    Material(int maxStack, boolean solid) {
        this.maxStack = maxStack;
        this.solid = solid;
    }

    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return maxStack; }
    public BlockData createBlockData() { return new BlockData(this); }
}
