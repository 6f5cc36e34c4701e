/* Stand-in for Paper API io.papermc.paper.registry.data.dialog.type.ConfirmationType (1.21.11): only the members that BattleBox1920 and bStats call. */
package io.papermc.paper.registry.data.dialog.type;

public interface ConfirmationType extends DialogType {
}
