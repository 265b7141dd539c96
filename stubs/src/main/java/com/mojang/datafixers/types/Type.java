// Stand-in for Mojang DataFixerUpper com.mojang.datafixers.types.Type: a parameter type only (TelreTro passes null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
