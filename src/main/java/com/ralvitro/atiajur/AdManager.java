/*
 * Hides the ad container and loads nothing into it. The restart hook has no state to reset, so
 * hiding the layout is the only effect either call has.
 */
package com.ralvitro.atiajur;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads and shows no ad. The ad area stays hidden, so the
 * screens run as they would with no ad available.
 */
public class AdManager {

    /**
     * A null layout is ignored.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            // GONE, unlike INVISIBLE, frees the space, so the parent layout closes up around the
            // hidden area.
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The ad network would reset its per-visit state here; the stand-in keeps none.
     */
    public static void onActivityRestart() {
    }
}
