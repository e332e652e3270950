/*
 * Callbacks from the screens to their host. AbstractCommonFragment casts the attached context to
 * this type, so the host activity must implement it.
 */
package jp.gartador.kurokawa.common.fragment;

import android.os.Bundle;

import widget.NavigationButton;

/** What the screens ask of their host activity. */
public interface ScreenListener {
    void onButtonSelected(String screen, NavigationButton button);

    void moveScreen(String screen, String action, Bundle bundle);

    void sendRequest(String screen, String action, Bundle bundle);

    void onEvent(String screen, String event, int type);
}
