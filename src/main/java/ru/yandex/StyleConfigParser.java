/*
 * Builds a table of LineStyle objects from callbacks of a text parser: handleTextWithAttributes
 * runs when an element opens, handleChars receives its text, and handleText runs when an element
 * ends. A style element sets the id and speed range. Each zoom element opens a block whose child
 * elements set state so that the next text chunk lands in one field. The end of the zoom block
 * copies the collected fields into a LineStyle for every level in its range. findStyles later
 * looks styles up, first by matching speed and then by id.
 */
package ru.yandex;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.yandex.yandexmapkit.utils.Utils;

/* Parses line styles, stored per style id and zoom level. */
public final class StyleConfigParser extends TextHandler {
	
	// position flags within parsing of the document
	private int state, section;
	
	// attributes of the style definition	
	private float speedFrom, speedTo;
	private int styleId;
	
	// attributes of the zoom configuration section
	private int zoomFrom, zoomTo;
	
	// attributes of the line style section
	private int lineColor;
	private float lineWidth, streetWidthModifier;
	
	// attributes of the arrows configuration section
	private int arrowColor;
	private float dashLength, spaceLength, thickness, arrowHeight, arrowLength;
	private boolean arrows;
	
	// styles indexed by style id, then zoom level
	public final LineStyle[][] stylesByZoom = new LineStyle[20][];
	
	// styles whose id does not fit into stylesByZoom
    public final TreeMap extraStylesByZoom;

	public StyleConfigParser() {
		extraStylesByZoom = new TreeMap();
	}
	
	@Override
	public void handleText(String name) {
		// leaving arrows section, back to its zoom section
		if(name.equals("arrows")) {
			// Leaving arrows returns to section 2, so line_* elements after the arrows block in
			// the same zoom are still read.
			section = 2;
			return;
		}
		// closing zoom section - remember and store the style
		if(name.equals("zoom")) {
			// Section 0 makes child elements outside a zoom block fall through with state 0 until
			// the next zoom opens.
			section = 0; 
			
			LineStyle[] styles;
			// Ids below 20 use the fixed array and larger ones, such as 105 for a night style, use
			// the TreeMap. Each array has 24 slots, one per zoom level 0..23.
			if (styleId >= stylesByZoom.length) {
				styles = (LineStyle[])extraStylesByZoom.get(styleId);
				if (styles == null) {
					styles = new LineStyle[24];
					extraStylesByZoom.put(styleId, styles);
				}
			} else {
				if (stylesByZoom[styleId] == null) {
					stylesByZoom[styleId] = new LineStyle[24];
				}
				styles = stylesByZoom[styleId];
			}
			
			// Each level in the inclusive range gets its own LineStyle from the current fields.
			// Fields other than arrows and streetWidthModifier are not reset per block, so a value
			// omitted in one block carries over from the previous block.
			for(int i = zoomFrom; i <= zoomTo; i++) {
				styles[i] = new LineStyle(
						speedFrom, speedTo, lineColor, lineWidth, 
						streetWidthModifier, arrows, arrowColor,
						dashLength, spaceLength, 
						thickness, arrowHeight, arrowLength);
			}
		}
	}

	@Override
	public void handleTextWithAttributes(String name,
			StringPairTable attributes) {
		// no text target until a known element is entered
		state = 0;

		// section identification
		if(name.equals("style")) {
			state = 1;
			// A missing or unparsable id throws inside the try and is swallowed, leaving the
			// previous styleId in place.
			try {styleId = Integer.parseInt(attributes.get("id"));} catch(Exception ex){} 
			try {
				String s = attributes.get("speed_from");
				if (s == null || s.equals("")) {
					// no speed bound given
					speedFrom = -2f;
				} else {
					speedFrom = Float.parseFloat(s);
				} 
			} catch(NumberFormatException ex) {speedFrom = -2f;} 
			
			try {
				String s = attributes.get("speed_to");
				if (s == null || s.equals("")) {
					// no speed bound given
					speedTo = -2f;
				} else {
					speedTo = Float.parseFloat(s);
				} 
			} catch(NumberFormatException ex) {speedTo = -2f;} 
		}
		else if(name.equals("zoom")) {
			// Only the arrow flag and the street modifier reset for each zoom block.
			this.arrows = false;
			streetWidthModifier = 0;
			
			section = 2;
			state = 2;
			try {
				// Both defaults are set before parsing. A missing from keeps all 24 levels, and a
				// missing to keeps 23. Clamping only runs when both values parse.
				zoomFrom = 0;
				zoomTo = 23;
				zoomFrom = Integer.parseInt(attributes.get("from")); 
				zoomTo = Integer.parseInt(attributes.get("to"));
				if(zoomFrom < 0)
				{
					zoomFrom = 0;
				}
				if(zoomTo > 23)
				{
					zoomTo = 23;
				}
			} catch(Exception ex) {}
		}
		else {
			// Child elements are only recognized inside a zoom block (section 2) or an arrows
			// block (section 5).
			if(section == 2) {
				if(name.equals("line_color")) {
					state = 3;
				}
				else if(name.equals("line_width")) {
					state = 4;
				}
				else if(name.equals("line_width_street_modifier")) {
					state = 12;
				}
				else if(name.equals("arrows")) {
					section = 5;
					state = 5;
					arrows = true;
				}
			} else if(section == 5) {
				if(name.equals("color")) {
					state = 6;
				}
				else if(name.equals("dash")) {
					state = 7;
				}
				else if(name.equals("space")) {
					state = 8;
				}
				else if(name.equals("thickness")) {
					state = 9;
				}
				else if(name.equals("arrow_height")) {
					state = 10;
				}
				else if(name.equals("arrow_length")) {
					state = 11;
				}
			}				
		}
	}

	@Override
	public void handleChars(char[] aChars, int len) {
		// state comes from the last opened element. Colors are hexadecimal and parsed through
		// long, so eight digits with the top bit set wrap to a negative int: FF0000FF becomes
		// -16776961.
		switch(state) {
		case 3:
			lineColor = (int)Long.parseLong(new String(aChars, 0, len), 16);
			break;
		case 4:
			lineWidth = Utils.parseFloat(aChars, 0, len);
			break;
		case 6:
			arrowColor = (int)Long.parseLong(new String(aChars, 0, len), 16);
			break;
		case 7:
			dashLength = Utils.parseFloat(aChars, 0, len);
			break;
		case 8:
			spaceLength = Utils.parseFloat(aChars, 0, len);
			break;
		case 9:
			thickness = Utils.parseFloat(aChars, 0, len);
			break;
		case 10:
			arrowHeight = Utils.parseFloat(aChars, 0, len);
			break;
		case 11:
			arrowLength = Utils.parseFloat(aChars, 0, len);
			break;
		case 12:
			streetWidthModifier = Utils.parseFloat(aChars, 0, len);
			break;
		}
		// Only the first text chunk after an element is used; any further chunk finds state 0.
		state = 0;		
	}
	
	/**
	 * With a positive avgSpeed, the first style matching speedFrom <= avgSpeed < speedTo at this
	 * zoom wins, and styleId is ignored. Ids 0..19 are scanned in order, then extra ids in
	 * ascending key order. Bounds left at -2 never match, because avgSpeed >= -2 holds. Otherwise
	 * the styles for styleId are returned, which may be null.
	 */
	LineStyle[] findStyles(int styleId, int zoom, float avgSpeed) {
		LineStyle[] newStyles = null;
		if (avgSpeed > 0) {
			for (int i = 0; i < stylesByZoom.length; i++) {
				if (stylesByZoom[i] == null) {
					continue;
				}
				// zoom indexes the 24-slot arrays, so callers must pass a value in 0..23.
				LineStyle style = stylesByZoom[i][zoom];
				if (style == null) { 
					continue;
				}
				if (avgSpeed < style.speedFrom || avgSpeed >= style.speedTo) {
					continue;
				}
				newStyles = stylesByZoom[i];
				break;
			}

			if (newStyles != null) {
				return newStyles;
			}
			
			for (Map.Entry el : (Set<Map.Entry>) extraStylesByZoom.entrySet()) {
				LineStyle[] value = (LineStyle[]) el.getValue();
				if (value == null) {
					continue;
				}					
				
				LineStyle style = value[zoom];
				if (style == null) { 
					continue;
				}

				if (avgSpeed < style.speedFrom || avgSpeed >= style.speedTo) {
					continue;
				}
				newStyles = value;
				break;
			}
			if (newStyles != null) {
				return newStyles;
			}
		}
		
		if (styleId >= stylesByZoom.length)
			return (LineStyle[]) extraStylesByZoom.get(styleId);
		
		return stylesByZoom[styleId];
	}
}
