/* Stand-in for Mojang Brigadier's CommandExceptionType: marker for the kind of a CommandSyntaxException. */
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
