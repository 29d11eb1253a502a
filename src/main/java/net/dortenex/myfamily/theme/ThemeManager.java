package net.dortenex.myfamily.theme;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import net.dortenex.myfamily.R;

/**
 * Lazy singleton holding all named themes; currentTheme is static and shared by every caller.
 */
public class ThemeManager {
    private static ThemeManager instance;
    public Map<String,ThemeInfo> themes = new HashMap<>();
    /**
     * Stays null until selectTheme is called with a known key.
     */
    public static ThemeInfo currentTheme;

    public static ThemeManager getInstance()
    {
        if (instance==null)
        {
            instance = new ThemeManager();
        }
        return instance;
    }

    private ThemeManager()
    {
        initThemes();
    }

    private void initThemes()
    {
        // Keys are lowercase names; shadowColor repeats primaryColor's RGB with alpha 0x55, e.g.
        // "#f44336" becomes 0x55F44336. Keep both in step when editing a color.
        themes.put("blue", new ThemeInfo(Color.parseColor("#2196f3"),Color.parseColor("#0047AB"),0x552196F3, R.style.AppThemeBlue));
        themes.put("red", new ThemeInfo(Color.parseColor("#f44336"),Color.parseColor("#b71c1c"),0x55F44336, R.style.AppThemeRed));
        themes.put("pink",new ThemeInfo(Color.parseColor("#e91e63"),Color.parseColor("#880e4f"),0x55E91E63, R.style.AppThemePink));
        themes.put("purple",new ThemeInfo(Color.parseColor("#9c27b0"),Color.parseColor("#4a148c"),0x559C27B0, R.style.AppThemePurple));
        themes.put("deeppurple",new ThemeInfo(Color.parseColor("#673ab7"),Color.parseColor("#311b92"),0x55673AB7, R.style.AppThemeDeepPurple));
        themes.put("indigo",new ThemeInfo(Color.parseColor("#3f51b5"),Color.parseColor("#1a237e"),0x553F51B5, R.style.AppThemeIndigo));
        themes.put("cyan",new ThemeInfo(Color.parseColor("#00bcd4"),Color.parseColor("#006064"),0x5500BCD4, R.style.AppThemeCyan));
        themes.put("teal",new ThemeInfo(Color.parseColor("#009688"),Color.parseColor("#004d40"),0x55009688, R.style.AppThemeTeal));
        themes.put("green",new ThemeInfo(Color.parseColor("#4caf50"),Color.parseColor("#1b5e20"),0x554CAF50, R.style.AppThemeGreen));
        themes.put("amber",new ThemeInfo(Color.parseColor("#ffc107"),Color.parseColor("#ff6f00"),0x55FFC107, R.style.AppThemeAmber));
        themes.put("orange",new ThemeInfo(Color.parseColor("#ff9800"),Color.parseColor("#e65100"),0x55FF9800, R.style.AppThemeOrange));
        themes.put("deeporange",new ThemeInfo(Color.parseColor("#ff5722"),Color.parseColor("#bf360c"),0x55FF5722, R.style.AppThemeDeepOrange));
        themes.put("brown",new ThemeInfo(Color.parseColor("#795548"),Color.parseColor("#3e2723"),0x55795548, R.style.AppThemeBrown));
        themes.put("gray",new ThemeInfo(Color.parseColor("#9e9e9e"),Color.parseColor("#212121"),0x559E9E9E, R.style.AppThemeGray));
        themes.put("bluegray",new ThemeInfo(Color.parseColor("#607d8b"),Color.parseColor("#263238"),0x55607D8B, R.style.AppThemeBlueGray));
    }

    /**
     * An unknown name sets currentTheme to null rather than keeping the previous theme.
     */
    public void selectTheme(String theme)
    {
        currentTheme = themes.get(theme);
    }
}
