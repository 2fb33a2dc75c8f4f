/*
 * Holds one named script variable, always starting with value 0 and flags 0.
 */
package com.game.engine;

final class ScriptVariable {
    public String name;
    public int value;
    public int flags;

    public ScriptVariable(ScriptRunner scriptRunner, String name, int i) {
        this.name = name;
        this.value = 0;
        this.flags = 0;
    }
}
