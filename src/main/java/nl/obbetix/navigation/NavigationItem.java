package nl.obbetix.navigation;

/**
 * One entry of the drawer menu: its icon glyph and its name.
 */
public class NavigationItem {

    private String icon;
    private String name;

    public NavigationItem(String icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
