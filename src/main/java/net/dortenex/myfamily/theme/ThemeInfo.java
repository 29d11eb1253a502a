package net.dortenex.myfamily.theme;

/**
 * Colors for one theme plus the style resource applied to the activity.
 */
public class ThemeInfo {
    public int primaryColor;
    public int darkColor;
    /**
     * Alpha-tinted version of the primary color, e.g. 0x552196F3 is blue at alpha 0x55 (85 of
     * 255).
     */
    public int shadowColor;
    public int styleResId;

    public ThemeInfo(int primaryColor, int darkColor, int shadowColor, int styleResId)
    {
        this.primaryColor = primaryColor;
        this.darkColor = darkColor;
        this.shadowColor = shadowColor;
        this.styleResId = styleResId;
    }
}
