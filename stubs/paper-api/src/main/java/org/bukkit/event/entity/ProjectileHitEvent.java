/* Stand-in for Paper API org.bukkit.event.entity.ProjectileHitEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.HandlerList;

public class ProjectileHitEvent extends EntityEvent implements org.bukkit.event.Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BlockFace hitFace;
    private boolean cancelled;

    /**
     * Hit entity and hit block are dropped in this stub, while Bukkit keeps them for getHitEntity
     * and getHitBlock.
     */
    public ProjectileHitEvent(Projectile projectile, Entity hitEntity, Block hitBlock, BlockFace hitFace) {
        super(projectile);
        this.hitFace = hitFace;
    }

    @Override public Projectile getEntity() { return (Projectile) entity; }
    public BlockFace getHitBlockFace() { return hitFace; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
