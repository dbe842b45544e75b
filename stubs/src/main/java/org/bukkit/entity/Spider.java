// Stand-in (not the real Paper API): a hostile mob that does nothing.
package org.bukkit.entity;

public class Spider extends Monster {}
