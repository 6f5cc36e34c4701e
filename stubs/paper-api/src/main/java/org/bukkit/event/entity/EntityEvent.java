/* Stand-in for Paper API org.bukkit.event.entity.EntityEvent (1.21.11): only the members that BattleBox1920 and bStats call. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public abstract class EntityEvent extends org.bukkit.event.Event {
    protected Entity entity;

    public EntityEvent(Entity what) { this.entity = what; }

    public Entity getEntity() { return entity; }
}
