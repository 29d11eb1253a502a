package net.dortenex.myfamily.model.utils;

/**
 * One entry of the language spinner in the settings: the language code, its title and its flag.
 */
public class Lang implements SpinnerArrayAdapter.Item {
    private String code;
    private String name;
    private int icon;

    public Lang(String code, String name, int icon) {
        this.code = code;
        this.name = name;
        this.icon = icon;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getIcon() {
        return icon;
    }
}
