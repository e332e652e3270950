package navigation;

import android.content.Context;

/** A navigation target for RootActivityImpl.navigate: a screen name, or "web" with a URL. */
public class NavigationItem {
    public enum NavigationType { NAVIGATION_NONE }

    public String screen;
    public String url;
    public NavigationType type;

    public NavigationItem(Context context) {
    }

    public void configure(String screen, NavigationType type) {
        this.screen = screen;
        this.type = type;
    }
}
