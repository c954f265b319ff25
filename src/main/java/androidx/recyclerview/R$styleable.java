/*
 * Holds a single int array of attribute resource ids, assigned once when the class loads.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int[] RecyclerView;

    static {
        RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968758, 2130968820, 2130968851, 2130968857};
    }
}
