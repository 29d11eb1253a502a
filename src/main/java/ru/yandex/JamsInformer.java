/*
 * Immutable jam informer: a position, an integer score and a color code mapped from the color
 * text.
 */
package ru.yandex;

public final class JamsInformer {
    public final double lat;
    public final double lon;
    public final int value;
    public final int color;

    JamsInformer(double pLatitude, double pLongitude, int pValue, String pColor) {
        lat = pLatitude;
        lon = pLongitude;
        value = pValue;
        // Red, yellow and green map to 1, 2 and 3; any other text, including null, gives 6.
        int lColor = 0;
        if ("red".equals(pColor)) {
            lColor = 1;
        } else if ("yellow".equals(pColor)) {
            lColor = 2;
        } else if ("green".equals(pColor)) {
            lColor = 3;
        } else {
            "false".equals(pColor);
            lColor = 6;
        }

        color = lColor;
        StringBuilder val = new StringBuilder(11);
        // Picks the word ending by score: 1 gets none, 2 to 4 one suffix, 0 and 5 or more another;
        // a negative score takes the no-data text.
        if (value >= 0 && color != 0) {
            val.append("балл");
            if (value >= 2 && value <= 4) {
                val.append("а");
            } else if (value == 0 || value >= 5) {
                val.append("ов");
            }
        } else {
            val.append("нет данных");
        }

        val.toString();
    }

}
