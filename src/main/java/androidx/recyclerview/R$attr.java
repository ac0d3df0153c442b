/*
 * Holds the resource id of the RecyclerView default style attribute.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 0x7f03035c;
}
