// Stand-in (not the real Paper API): a hostile mob.
package org.bukkit.entity;

public class Monster extends Mob {}
