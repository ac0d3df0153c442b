/*
 * Maps RecyclerView's styleable attributes to their positions in one id array. Each index constant
 * is the slot in the RecyclerView array where that attribute's value sits in a TypedArray obtained
 * with that array.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static int RecyclerView_android_clipToPadding = 0x00000001;
    public static int RecyclerView_android_descendantFocusability = 0x00000002;
    /**
     * Indexes run 0 to 11 with no gaps, one per array entry; orientation is 0 even though it is
     * declared after entries 1 and 2.
     */
    public static int RecyclerView_android_orientation = 0x00000000;
    public static int RecyclerView_fastScrollEnabled = 0x00000003;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
    /**
     * For example, layoutManager is index 8, so its value is read from slot 8 of the TypedArray
     * built from the array below.
     */
    public static int RecyclerView_layoutManager = 0x00000008;
    public static int RecyclerView_reverseLayout = 0x00000009;
    public static int RecyclerView_spanCount = 0x0000000a;
    public static int RecyclerView_stackFromEnd = 0x0000000b;
    /**
     * Order matters: moving an entry breaks every index constant above that points at it.
     */
    public static int[] RecyclerView = {
            0x010100c4, // RecyclerView[0]
            0x010100eb, // RecyclerView[1]
            0x010100f1, // RecyclerView[2]
            0x7f0301b8, // RecyclerView[3]
            0x7f0301b9, // RecyclerView[4]
            0x7f0301ba, // RecyclerView[5]
            0x7f0301bb, // RecyclerView[6]
            0x7f0301bc, // RecyclerView[7]
            0x7f03024c, // RecyclerView[8]
            0x7f030362, // RecyclerView[9]
            0x7f030397, // RecyclerView[10]
            0x7f03039d  // RecyclerView[11]
    };
}
