/*
 * Holds the home screen layout settings in one shared, mutable object whose public fields update
 * overwrites from a JSON object. Missing flags read as false, and missing scales take fixed
 * defaults. getLayoutStyle maps the layout type text to an enum.
 */
package config;

import android.content.Context;

import org.json.JSONObject;

/** The home screen layout from the data's "layout" (RootActivityImpl.appState). */
public class LayoutConfig {
    public enum LayoutStyle { LAYOUT_STYLE_DEFAULT, LAYOUT_STYLE_FREE }

    /**
     * The single shared instance; getInstance ignores its Context and returns this object to every
     * caller, so an update is seen by all.
     */
    private static final LayoutConfig instance = new LayoutConfig();

    public boolean customLayout, topBannerVisible, webVisible, buttonsVisible, narrowSlide, slideCounterVisible;
    public double slideWidthScale, slideHeightScale, slideLeftScale, slideTopScale;
    public double webWidthScale, webHeightScale, webLeftScale, webTopScale;
    public String layoutType = "";
    public JSONObject buttonLayout = new JSONObject();
    private String webUrl;

    public static LayoutConfig getInstance(Context context) {
        return instance;
    }

    public void update(JSONObject layout) {
        customLayout = layout.optBoolean("custom_layout");
        topBannerVisible = layout.optBoolean("top_banner_visible");
        webVisible = layout.optBoolean("web_visible");
        buttonsVisible = layout.optBoolean("buttons_visible");
        narrowSlide = layout.optBoolean("narrow_slide");
        slideCounterVisible = layout.optBoolean("slide_counter_visible");
        // Missing or non-numeric values take the given fallback: 1 for width and height scales, 0
        // for left and top scales.
        slideWidthScale = layout.optDouble("slide_width_scale", 1);
        slideHeightScale = layout.optDouble("slide_height_scale", 1);
        slideLeftScale = layout.optDouble("slide_left_scale", 0);
        slideTopScale = layout.optDouble("slide_top_scale", 0);
        webWidthScale = layout.optDouble("web_width_scale", 1);
        webHeightScale = layout.optDouble("web_height_scale", 1);
        webLeftScale = layout.optDouble("web_left_scale", 0);
        webTopScale = layout.optDouble("web_top_scale", 0);
        layoutType = layout.optString("layout_type");
        // A missing or non-object value becomes an empty object, so buttonLayout is never null
        // after update.
        buttonLayout = layout.optJSONObject("button_layout") != null ? layout.optJSONObject("button_layout") : new JSONObject();
        // isNull is true for a missing key as well as a JSON null, so both give null; any other
        // value is kept as text, so a number 5 becomes "5".
        webUrl = layout.isNull("web_url") ? null : layout.optString("web_url");
    }

    /** The URL of the home web area, or null when the data names none. */
    public String getWebUrl() {
        return webUrl;
    }

    public LayoutStyle getLayoutStyle() {
        // Only the exact, case-sensitive text "free" selects the free style; anything else,
        // including "", is the default.
        return "free".equals(layoutType) ? LayoutStyle.LAYOUT_STYLE_FREE : LayoutStyle.LAYOUT_STYLE_DEFAULT;
    }
}
