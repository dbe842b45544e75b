// Stand-in (not the real Paper API): a phantom that does nothing.
package org.bukkit.entity;

public class Phantom extends Mob {}
