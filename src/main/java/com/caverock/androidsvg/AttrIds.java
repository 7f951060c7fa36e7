package com.caverock.androidsvg;

public final class AttrIds {
    /**
     * Attribute ids, in the order given by the index constants below.
     */
    public static int[] SVGImageView=new int[]{
            2130968577,
            2130968578};

    /** Index of the css attribute in SVGImageView. */
    public static int SVGImageView_css=0;
    public static int SVGImageView_svg=1;

}
