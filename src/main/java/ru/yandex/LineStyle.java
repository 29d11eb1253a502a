package ru.yandex;

/**
 * How jam tracks of one speed range are drawn at one zoom.
 */
public final class LineStyle {
    public final float speedFrom, speedTo;
    public final int lineColor;
    public final float lineWidth, streetWidthModifier;
    public final boolean hasArrows;
    public final int arrowColor;
    public final float dashLength, spaceLength, thickness, arrowHeight, arrowLength;
    // pixels a track may reach beyond its points
    public final int margin;

    public LineStyle(float speedFrom, float speedTo, int lineColor, float lineWidth, float streetWidthModifier,
                     boolean hasArrows, int arrowColor, float dashLength, float spaceLength, float thickness,
                     float arrowHeight, float arrowLength) {
        this.speedFrom = speedFrom;
        this.speedTo = speedTo;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.streetWidthModifier = streetWidthModifier;
        this.hasArrows = hasArrows;
        this.arrowColor = arrowColor;
        this.dashLength = dashLength;
        this.spaceLength = spaceLength;
        this.thickness = thickness;
        this.arrowHeight = arrowHeight;
        this.arrowLength = arrowLength;
        this.margin = (int) Math.ceil(Math.max(lineWidth, arrowHeight));
    }
}
