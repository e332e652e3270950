/*
 * Turns each object in a JSON menu array into an immutable row that holds its type, title, icon
 * name and background colour. All fields are read once, in the constructor; getImage builds the
 * icon path again on every call.
 */
package menu;

import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.gartador.kurokawa.RootActivityImpl;

/** One drawer menu row from the data's "menu": {"type":"category"|"item","title","image","background_color"}. */
public class NaviItem {
    public enum Type { CATEGORY, ITEM }

    private final Type type;
    private final String title;
    private final String image;
    private final int backgroundColor;

    private NaviItem(JSONObject json) {
        // Any value other than exactly "category", a missing type included, becomes ITEM.
        type = "category".equals(json.optString("type")) ? Type.CATEGORY : Type.ITEM;
        title = json.optString("title");
        image = json.optString("image");
        // The default colour depends on the type. A value Color.parseColor cannot read throws
        // IllegalArgumentException, which ends fromJson.
        backgroundColor = Color.parseColor(json.optString("background_color", type == Type.CATEGORY ? "#4A4A4A" : "#FFFFFF"));
    }

    public static List<NaviItem> fromJson(JSONArray menu) {
        List<NaviItem> items = new ArrayList<>();
        for (int i = 0; i < menu.length(); i++) {
            // Each entry must be a JSON object; optJSONObject returns null for anything else.
            items.add(new NaviItem(menu.optJSONObject(i)));
        }
        return items;
    }

    public Type getType() {
        return type;
    }

    /** The icon's file: <image root>/menu/<image>. */
    public String getImage() {
        // Takes the parent of the common image directory and adds menu/<image>. For example
        // "<files>/app_<id>/common/" becomes "<files>/app_<id>/menu/" + image.
        return new File(RootActivityImpl.userInfo.getCommonImageDirectory()).getParent() + "/menu/" + image;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getTitle() {
        return title;
    }
}
