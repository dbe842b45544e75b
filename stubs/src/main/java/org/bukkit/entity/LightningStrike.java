// Stand-in (not the real Paper API): a lightning bolt that harms nobody.
package org.bukkit.entity;

public class LightningStrike extends Entity {}
