package me.grantland.widget;

/** Attribute resource ids of the autofit styleable and the index of each within it. */
public final class IndexedResourceIds {
    /**
     * Each index constant below must equal its id's position in this array.
     */
    public static final int[] resourceIds =
            new int[] {2130903410, 2130903434, 2130903465};

    public static final int FIRST_INDEX = 0;
    public static final int SECOND_INDEX = 1;
    public static final int THIRD_INDEX = 2;
}
