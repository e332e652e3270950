package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;

import java.io.File;

import jp.gartador.kurokawa.RootActivityImpl;
import storage.AccountStore;
import utils.ImageLoader;

/**
 * A home screen button whose target comes from a type string: a screen name or a URL.
 */
public class NavigationButton extends Button {

    public enum MoveType { MOVE_NONE, MOVE_SCREEN, MOVE_WEB }

    public enum Placement { NAVIGATION_TOP }

    public MoveType moveType = MoveType.MOVE_NONE;
    public String target;

    private Bitmap face;

    public NavigationButton(Context context) {
        super(context);
    }

    /**
     * type: a screen name the activity routes ("home", "web" or a key of the data's screens), or a URL;
     * a trailing ",false"/",true" is ignored. The face is buttons/<name>.png ("web" for a URL).
     */
    public void setButtonType(String type, Placement placement) {
        String name = type == null ? "" : type.split(",")[0].trim();
        if (name.startsWith("http")) {
            moveType = MoveType.MOVE_WEB;
            target = name;
            name = "web";
        } else if (name.equals("home") || name.equals("web") || RootActivityImpl.appConfig.screens.has(name)) {
            moveType = MoveType.MOVE_SCREEN;
            target = name;
        } else {
            moveType = MoveType.MOVE_NONE;
            target = null;
        }
        setText(name);
        File root = new File(AccountStore.getInstance(getContext()).getCommonImageDirectory()).getParentFile();
        face = ImageLoader.decodeFile(new File(root, "buttons/" + name + ".png").getAbsolutePath());
        if (face != null) {
            setBackground(new BitmapDrawable(getResources(), face));
        }
    }

    public void release() {
        setOnClickListener(null);
        setBackground(null);
        if (face != null) {
            face.recycle();
            face = null;
        }
    }
}
