/*
 * Keeps one static list of AnimSprites and draws it each frame in depth order, pruning spent
 * sprites on the way. Queries filter the list by layer. findFirst and findCollision cast layer-0
 * sprites to Npc, so that layer must hold only Npcs. matchPairs checks whether each layer-0 sprite
 * sits on a layer-1 sprite of the same type and position, and updates the screen's counter
 * animation when the match count changes.
 */
package com.game.engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.game.npc.Npc;

public final class SpriteManager {
    private int lastCount = 0;
    /**
     * Static, so every SpriteManager instance shares it; only lastCount is per instance.
     */
    private static final Vector sprites = new Vector();

    /**
     * Builds a sort key for each visible sprite: its y, minus 1000 for priority -1 or plus 1000
     * for priority 1. Sprites are drawn in ascending key order, so larger y paints on top. A
     * sprite at y 50 with priority 1 has key 1050 and draws after one at y 300 with priority 0.
     */
    public static void drawAll(Graphics graphics) {
        int count = 0;
        int len = sprites.size();
        // Sized before any removals, so count never exceeds the arrays' length.
        int keys[] = new int[len];
        int indices[] = new int[len];
        for (int i = 0; i < sprites.size(); i++) {
            AnimSprite sprite = (AnimSprite) sprites.elementAt(i);
            if (sprite == null)
                continue;

            // Sprites off layer 0 are dropped once life is below 1 if autoRemove is set; layer-0
            // sprites of type 4 are dropped once life is below 1. Stepping i back keeps the
            // element that shifts into this slot from being skipped.
            if ((sprite.layer != 0) && (sprite.life < 1) && sprite.autoRemove != 0) {
                sprites.removeElementAt(i--);
                continue;
            }

            if ((sprite.life < 1) && (sprite.layer == 0) && (sprite.type == 4)) {
                sprites.removeElementAt(i--);
                continue;
            }

            if (sprite.isVisible()) {
                int key = sprite.y;
                if (sprite.drawPriority == -1) {
                    key = sprite.y - 1000;
                } else if (sprite.drawPriority == 1) {
                    key = sprite.y + 1000;
                }
                keys[count] = key;
                indices[count] = i;
                count++;
            }
        }

        // A bubble sort with a strict comparison, so equal keys keep list order and the
        // earlier-added sprite draws first.
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < (count - i - 1); j++) {
                int tmp;
                if (keys[j] > keys[j + 1]) {
                    tmp = keys[j];
                    keys[j] = keys[j + 1];
                    keys[j + 1] = tmp;
                    tmp = indices[j];
                    indices[j] = indices[j + 1];
                    indices[j + 1] = tmp;
                }
            }
        }

        for (int i = 0; i < count; i++) {
            // A removal steps the loop back, so the indices recorded before it still hold. An
            // index past the end is skipped.
            if (indices[i] < sprites.size()) {
                AnimSprite sprite = (AnimSprite) sprites.elementAt(indices[i]);
                sprite.draw(graphics);
            }
        }
    }

    public static void add(AnimSprite sprite) {
        sprites.addElement(sprite);
    }

    public final Vector findByLayer(int layer) {
        return filterSprites(layer, 1);
    }

    /**
     * Mode 1 keeps sprites on the layer whose type is not 5. Mode 0 keeps every sprite on the
     * layer and resets each to frame 0 as a side effect.
     */
    private static Vector filterSprites(int layer, int mode) {
        Vector filtered = new Vector();
        for (int i = 0; i < sprites.size(); i++) {
            AnimSprite sprite = (AnimSprite) sprites.elementAt(i);
            if (sprite.layer == layer) {
                if ((mode == 1) && (sprite.type != 5)) {
                    filtered.addElement(sprite);
                } else if (mode == 0) {
                    sprite.setFrame(0);
                    filtered.addElement(sprite);
                }
            }
        }
        return filtered;
    }

    /**
     * True if some layer-1 sprite has the given sprite's type and exact position. The given
     * sprite's own layer is not checked.
     */
    public static boolean containsSprite(AnimSprite sprite) {
        for (int i = 0; i < sprites.size(); i++) {
            AnimSprite other = (AnimSprite) sprites.elementAt(i);
            if ((other.type == sprite.type) && (other.layer == 1)) {
                if ((sprite.x == other.x) && (sprite.y == other.y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first matching layer-0 sprite in list order, or null. Every layer-0 sprite is
     * reset to frame 0 along the way.
     */
    public final Npc findFirst(int id) {
        Vector layerZero = filterSprites(0, 0);
        for (int i = 0; i < layerZero.size(); i++) {
            Npc npc = (Npc) layerZero.elementAt(i);
            if (npc.id == id) {
                return npc;
            }
        }
        return null;
    }

    /**
     * The first colliding layer-0 sprite in list order wins, and the given sprite is snapped to
     * its position.
     */
    public final Npc findCollision(AnimSprite sprite) {
        Vector layerZero = filterSprites(0, 0);
        for (int i = 0; i < layerZero.size(); i++) {
            Npc npc = (Npc) layerZero.elementAt(i);
            npc.setFrame(0);
        }
        for (int i = 0; i < layerZero.size(); i++) {
            Npc npc = (Npc) layerZero.elementAt(i);
            if (sprite.collidesWith(npc)) {
                sprite.x = npc.x;
                sprite.y = npc.y;
                return npc;
            }
        }
        return null;
    }

    public static void clear() {
        sprites.removeAllElements();
    }

    public static Vector getSprites() {
        return sprites;
    }

    /**
     * Both layers must hold the same nonzero number of sprites that are not type 5; otherwise it
     * returns false without touching the counter. Each source pairs with at most one target of
     * equal type and position. It returns true only when every target is matched. With 3 sources,
     * 3 targets and 2 matches, the counter shows 2 and the result is false.
     */
    public final boolean matchPairs() {
        Vector sources = filterSprites(0, 1);
        Vector targets = filterSprites(1, 1);
        if ((sources.size() < 1) || (targets.size() < 1) || (sources.size() != targets.size())) {
            return false;
        }
        int matchedCount = 0;
        for (int i = 0; i < sources.size(); i++) {

            AnimSprite one = (AnimSprite) sources.elementAt(i);

            for (int j = 0; j < targets.size();) {

                AnimSprite other = (AnimSprite) targets.elementAt(j);
                if ((one.type != other.type) || (one.x != other.x) || (one.y != other.y)) {
                    j++;
                    continue;
                }

                matchedCount++;
                // Removing both sprites means no target is reused. Stepping i back makes the outer
                // loop look at the next source, which now sits at the same index.
                sources.removeElementAt(i);
                targets.removeElementAt(j);
                i--;
                break;

            }

        }

        // The counter animation restarts only when the count changes. Since lastCount starts at 0,
        // a first call with no matches leaves it alone.
        if (matchedCount != this.lastCount) {
            GameGlobals.screen.changeAnim.setAnim(0);
            GameGlobals.screen.changeAnim.setFrame(0);
            GameGlobals.screen.changeAnim.setNumber(matchedCount);
        }
        this.lastCount = matchedCount;

        if (targets.size() == 0) {
            return true;
        }
        return false;

    }
}
