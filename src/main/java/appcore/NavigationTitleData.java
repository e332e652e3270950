/*
 * Serializable holder for a header title's text, size, color and weight.
 */
package appcore;

import java.io.Serializable;

public class NavigationTitleData implements Serializable {
    public String titleText;
    public float textSize;
    public int textColor;
    public boolean isBold;
}
