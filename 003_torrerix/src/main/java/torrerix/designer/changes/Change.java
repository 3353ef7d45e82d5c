package torrerix.designer.changes;

import torrerix.designer.DesignException;

/**
 * This is the base class for all changes in a project that support undo.
 */
public abstract class Change {

    /**  Changes are usually always valid */
    public boolean hasChange() {
        return true;
    }

    /** Undo this change. */
    public abstract void undoChange() throws DesignException;

    /** Redo the change. */
    public abstract void executeChange() throws DesignException;

    /** Whether the scripts should be recompiled after this change. */
    public boolean shouldRecompile() {
        // By default recompiling follows shouldRebuildLua, so a subclass that only overrides
        // shouldRebuildLua also triggers recompilation.
        return shouldRebuildLua();
    }

    /** If changed, designer should recompile/rebuild layout. */
    public boolean shouldRebuildLua() {
        return false;
    }
}
