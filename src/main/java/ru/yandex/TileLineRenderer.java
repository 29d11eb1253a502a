/*
 * Draws traffic jam tracks onto map tiles as colored polylines with optional dash-and-arrow
 * overlays. renderTile fetches the tile's JamsTile and picks each track's LineStyle by zoom, night
 * mode and average speed, caching it in track.parts. It then maps coordinates to tile pixels and
 * draws through static Paint and Path objects shared by all instances. Afterwards the JamsTile uid
 * and zoom go into the tile's JamsRenderEntry, and needsUpdate compares them with the current data
 * to decide on a redraw.
 */
package ru.yandex;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TileLineRenderer implements TileRenderListener
{

    static Paint strokePaint;
    static Paint outlinePaint;
    static Paint arrowPaint;
    static Path linePath;
    static Path arrowPath;
    
    private boolean nightMode = false;
    
    static {
        // Flag 2 is Paint.FILTER_BITMAP_FLAG.
        strokePaint = new Paint(2);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        
        // Both copies inherit the stroke settings. outlinePaint draws the track line with round
        // caps and corners of radius 15; arrowPaint draws dash paths with radius 5.
        outlinePaint = new Paint(strokePaint);
        outlinePaint.setPathEffect(new CornerPathEffect(15F));
        outlinePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

        arrowPaint = new Paint(strokePaint);
        arrowPaint.setPathEffect(new CornerPathEffect(5F));

        linePath = new Path();
        arrowPath = new Path();
        new Path();
    }

	final TrafficJamOverlay dataSource;
	public boolean isVisible()
	{
		return this.dataSource.isVisible();
	}

	public TileLineRenderer(TrafficJamOverlay dataSource)
	{
		this.dataSource = dataSource;
	}

	/**
	 * PriorityComparator sorts this value, with lower numbers first.
	 */
	public byte getPriority()
	{
		return 0;
	}

	public boolean renderTile(Tile tile, Canvas canvas)
	{
		return isVisible() && drawTile(tile, canvas);
	}
	
	private boolean drawTile(Tile tile, Canvas canvas) {
		JamsTile dt;
		int curZoom;
		float zoomCoef;
		boolean retValue;
		int topLeftX, topLeftY;
		StyleConfigParser scp;
		int cnt;
		float scaleFactor;
		boolean thisNightModeChanged;
		try
		{
			dt = this.dataSource.getJamsForTile(tile);
			if (dt == null)
				return false;
			// curZoom inverts tile.zoom and indexes the style arrays. Tile zoom 20 gives curZoom 3
			// and coefficient 8.
			curZoom = 23 - tile.zoom;
			zoomCoef = (float)Math.pow(2D, curZoom);
			scaleFactor = Tile.getFactorScaleTile();
			// Tile origin in map units is index times coefficient times 128, so i=5 at coefficient
			// 8 gives x=5120.
			topLeftX = (int)(tile.i * zoomCoef * 128F);
			topLeftY = (int)(tile.j * zoomCoef * 128F);
			scp = this.dataSource.getStyleConfig();
			cnt = dt.trackCount;
			// Each jams tile remembers the mode its tracks were styled for, so every track on every
			// tile is restyled once after a night mode change.
			thisNightModeChanged = (dt.nightStyles != this.dataSource.getMapController().isNightMode());
			this.nightMode = dt.nightStyles = this.dataSource.getMapController().isNightMode();
			retValue = false;

			for(int trackIndex = 0; trackIndex < cnt; trackIndex++) {
				JamTrack track = dt.tracks[trackIndex];
				LineStyle[] cLineStyles = track.parts;
				// Cached parts are reused unless absent or the mode changed. A null lookup result
				// is stored too, so those tracks are looked up again on each draw.
				if (cLineStyles == null || thisNightModeChanged) {
					// night styles are stored under id + 100; fall back to the day style
					cLineStyles = scp.findStyles(
							nightMode? 100 + track.styleId: track.styleId, 
							curZoom, 
							track.avgSpeed);
					if (cLineStyles == null && nightMode) {
						cLineStyles = scp.findStyles(
								track.styleId, 
								curZoom, 
								track.avgSpeed);
					}
					track.parts = cLineStyles;
				}
				if (cLineStyles == null)
					continue;

				LineStyle curLineStyle = cLineStyles[curZoom];
				if (curLineStyle == null) {
					continue;
				}
				// The track's bounding box, scaled to tile pixels, is widened by margin on every
				// side before the visibility test.
				final int separatorSize = curLineStyle.margin;
				final int separatorSize2 = separatorSize << 1;
				float factor = scaleFactor / zoomCoef;
				
				// check bounds
				if (!Utils.isRectVisible(
						(int)((track.minX - topLeftX) * factor) - separatorSize,
						(int)((track.minY - topLeftY) * factor) - separatorSize, 
						(int)((track.maxX - track.minX) * factor) + separatorSize2, 
						(int)((track.maxY - track.minY) * factor) + separatorSize2
						))
					{
						continue;
					}

				float scale = Tile.getFactorSizeTile() * factor;
				float w = curLineStyle.lineWidth;
				// Width example: lineWidth 6 on a high-density screen becomes 9, then modifier 1
				// with streetCategory 3 subtracts 2, giving 7.
				if (Tile.isHighDensity())
					w *= 1.5;
				w -= curLineStyle.streetWidthModifier * (track.streetCategory - 1);
				
				// lineExtent pads each segment's box for the per-segment visibility test.
				int lineExtent = Utils.toInt(w);
				int lineExtent2 = lineExtent << 1;
				
				int[] vertices = track.coords;
				final int size = track.size;
				
				int x1 = (int)((vertices[0] - topLeftX) * scale);
				int y1 = (int)((vertices[1] - topLeftY) * scale);
				strokePaint.setColor(curLineStyle.lineColor);
				strokePaint.setStrokeWidth(w);
				outlinePaint.setColor(curLineStyle.lineColor);
				outlinePaint.setStrokeWidth(w);
				linePath.rewind();
				linePath.moveTo(x1, y1);
				float lastX = .0f, lastY = .0f, finalX = .0f, finalY = .0f;
				float ax = .0f;
				float ay = .0f;
				// started: a visible segment was drawn; existing: the last segment was visible
				int started = 0;
				int existing = 0;
				// Coordinates are interleaved x,y and size counts ints. Segments that collapse to
				// one pixel after rounding are skipped, which keeps segmentLength above zero.
				for(int i = 2, x2, y2; i < size; i += 2) {
					x2 = (int)((vertices[i] - topLeftX) * scale);
					y2 = (int)((vertices[i + 1] - topLeftY) * scale);
					if(x1 != x2 || y1 != y2) {
						int dx = x2 - x1;
						int dy = y2 - y1;
						float segmentLength = (float)Math.sqrt(dx * dx + dy * dy);
						float nx = dx / segmentLength;
						float ny = dy / segmentLength;
						int minX = (x2 > x1? x1: x2) - lineExtent;
						int minY = (y2 > y1? y1: y2) - lineExtent;
						int maxX = Utils.abs(dx) + lineExtent2;
						int maxY = Utils.abs(dy) + lineExtent2;
						
						// The first visible segment starts 4 px behind its start point along the
						// segment direction. A hidden segment only moves the pen, leaving a gap in
						// the path.
						if(Utils.isRectVisible(minX, minY, maxX, maxY)) {
							if (started == 0) {
								linePath.moveTo(x1 - nx * 4f, y1 - ny * 4f);
							}
							lastX = x2;
							lastY = y2;
							linePath.lineTo(lastX, lastY);
							ay = ny;
							ax = nx;
							existing = 1;
							started = 1;
						} else {
							linePath.moveTo(x2, y2);
							existing = 0;
						}

						// The path end is kept 4 px past the latest vertex, along that segment's
						// direction.
						finalX = x2 + nx * 4f;
						y1 = y2;
						finalY = y2 + ny * 4f;
						x1 = x2;
					}
				}
				// After a hidden last segment, the end is 4 px past the last visible vertex
				// instead. With no visible segment, lastX, lastY, ax and ay stay 0, so the path
				// ends at the origin.
				if(existing == 0) {
					linePath.moveTo(lastX, lastY);
					finalX = lastX + ax * 4f;
					finalY = lastY + ay * 4f;
				}
				linePath.lineTo(finalX, finalY);
				// Only outlinePaint draws the line. strokePaint gets the same color and width
				// here, but is re-colored for arrows below.
				canvas.drawPath(linePath, outlinePaint);

				if (curLineStyle.hasArrows){
					
					float arrowScale = factor * Tile.getFactorSizeTile();
					// iMin is half the arrow thickness and pads the segment box; if toInt yields
					// 4, iMin is 2 and iMax1 is 4.
					int iMin = Utils.toInt(curLineStyle.thickness) >> 1;
					int iMax1 = iMin << 1;
					strokePaint.setColor(curLineStyle.arrowColor);
					arrowPaint.setColor(curLineStyle.arrowColor);
					arrowPath.rewind();
					
					x1 = (int)((vertices[0] - topLeftX) * arrowScale);
					y1 = (int)((vertices[1] - topLeftY) * arrowScale);
					// distance left until the next arrow
					float remaining = 0;
					for(int i = 2, x2, y2; i < size; i += 2) {
						x2 = (int)((vertices[i] - topLeftX) * arrowScale);
						y2 = (int)((vertices[i + 1] - topLeftY) * arrowScale);
						if(x1 == x2 && y1 == y2) {
							continue;
						}
						int deltaX = x2 - x1;
						int deltaXAbs = Utils.abs(deltaX);
						int deltaY = y2 - y1;
						int deltaYAbs = Utils.abs(deltaY);
						int minX = x2 > x1? x1: x2;
						int minY = y2 > y1? y1: y2;
						if(Utils.isRectVisible(minX - iMin, minY - iMin, deltaXAbs + iMax1, deltaYAbs + iMax1)) {
							Path curLinePath = arrowPath;
							if(deltaX != 0 || deltaY != 0) {
								float startX = x1;
								float startY = y1;
								float endX = x2;
								float endY = y2;
								float segmentLength = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
								float deltaXfloat = (endX - startX) / segmentLength;
								float deltaYfloat = (endY - startY) / segmentLength;
								
								float space = curLineStyle.spaceLength;
					            float dash = curLineStyle.dashLength;
					            float period = dash + space;
					            float arrowHeight = curLineStyle.arrowHeight;
					            float arrowLength = curLineStyle.arrowLength;
					            float thickness = curLineStyle.thickness;
					            // wing is the unit direction turned 90 degrees and scaled by
					            // arrowHeight. Stepping arrowLength back from the tip and adding
					            // or subtracting wing gives the two arrowhead strokes.
					            float wingX =  -deltaYfloat * arrowHeight;
					            float wingY = arrowHeight * deltaXfloat;
					            strokePaint.setStrokeWidth(thickness);
					            arrowPaint.setStrokeWidth(thickness);
					            // remaining carries the unfinished period from the previous
					            // segment. Above space, this segment starts inside a dash of
					            // length remaining - space. If the segment covers that dash, its
					            // arrowhead is drawn; otherwise the dash runs through the whole
					            // segment on arrowPath.
					            if(remaining > space)
					            {
					                float dashLeft = remaining - space;
					                if(segmentLength >= dashLeft)
					                {
					                    float offX = deltaXfloat * dashLeft;
					                    float tipX = startX + offX;
					                    float offY = dashLeft * deltaYfloat;
					                    float tipY = startY + offY;
					                    float baseX = tipX - deltaXfloat * arrowLength;
					                    float baseY = tipY - deltaYfloat * arrowLength;
					                    curLinePath.lineTo(tipX, tipY);
					                    canvas.drawLine(tipX, tipY, baseX + wingX, baseY + wingY, strokePaint);
					                    canvas.drawLine(tipX, tipY, baseX - wingX, baseY - wingY, strokePaint);
					                } else
					                {
					                    curLinePath.lineTo(endX, endY);
					                }
					            }
					            // A segment no longer than remaining only shortens the carry.
					            if(segmentLength <= remaining)
					            {
					            	remaining -= segmentLength;
					            } else
					            {
					                // Full periods start where the carry ends. With dash 10, space
					                // 5 and restLength 40: arrowCount is 2 and tail is 10, and
					                // since tail >= dash a third arrow is added; remaining becomes
					                // 5.
					                float restLength = segmentLength - remaining;
					                float originX = startX + deltaXfloat * remaining;
					                float originY = startY + deltaYfloat * remaining;
					                int arrowCount = (int)(restLength / period);
					                float tail = restLength - arrowCount * period;
					                remaining = period - tail;
					                if(tail >= dash)
					                    arrowCount++;
					                float pos = 0.0F;
					                for(int j = 0; j < arrowCount; j++)
					                {
					                    float dashEnd = pos + dash;
					                    float tipX = originX + deltaXfloat * dashEnd;
					                    float tipY = originY + deltaYfloat * dashEnd;
					                    float baseX = tipX - deltaXfloat * arrowLength;
					                    float baseY = tipY - deltaYfloat * arrowLength;
					                    canvas.drawLine(tipX, tipY, baseX + wingX, baseY + wingY, strokePaint);
					                    canvas.drawLine(tipX, tipY, baseX - wingX, baseY - wingY, strokePaint);
					                    canvas.drawLine(originX + deltaXfloat * pos, deltaYfloat * pos + originY, tipX, tipY, strokePaint);
					                    pos += period;
					                }
					
					                // The dash carried from earlier segments is drawn and cleared
					                // here. A tail shorter than dash starts a partial dash at the
					                // last period start, for the next segment to continue.
					                canvas.drawPath(curLinePath, arrowPaint);
					                curLinePath.rewind();
					                if(tail < dash)
					                {
					                    float partialStart = period * arrowCount;
					                    curLinePath.moveTo(originX + deltaXfloat * partialStart, originY + deltaYfloat * partialStart);
					                    curLinePath.lineTo(endX, endY);
					                }
					            }
					        }
						}
						x1 = x2;
						y1 = y2;
					}
					// Draws whatever dash path is still open after the last segment.
					canvas.drawPath(arrowPath, arrowPaint);
					arrowPath.rewind();
				}

				retValue = true;
			}
		} catch (Throwable _ex){
			return false;
		}
		// The entry is updated even when nothing was drawn, but not after an exception; failures
		// here keep retValue.
		try {
			JamsRenderEntry jre = (JamsRenderEntry)tile.findRenderEntry(this);
			jre.setVersion(dt.uid);
			// state records the JamsTile zoom the tile was drawn from.
			jre.state = dt.zoom;
		} catch (Throwable _ex){}
		return retValue;
	}

	public boolean needsUpdate(Tile tile)
	{
		JamsRenderEntry jre = (JamsRenderEntry)tile.findRenderEntry(this);
		if(this.dataSource.isVisible())
		{
			JamsTile dt = this.dataSource.getJamsForTile(tile);
			if(dt != null)
				if(jre != null)
				{
					// A redraw is needed when the uid is newer, or the drawn data zoom is farther
					// from the tile's zoom than the current one. Drawn from 12, now 14 for tile
					// 15: 3 - 1 > 0.
					if(jre.getVersion() < dt.uid || Math.abs(jre.state - tile.zoom) - Math.abs(dt.zoom - tile.zoom) > 0)
						return true;
				} else
				{
					return true;
				}
		}
		return false;
	}

	public TileRenderEntry createEntry(Tile tile)
	{
		// Each call makes a fresh entry whose version and state are set only by a completed draw.
		return new JamsRenderEntry(this);
	}

}
