/*
 * Builds an intent that opens a given activity class at a tab index and reads that index back,
 * giving -1 when it is absent.
 */
package pt.beware.wdaa.entity;

import android.content.Context;
import android.content.Intent;

import com.renleren.common.CFActivity;

public class EntityIntent {

    public static final String VIEW_INDEX = "VIEW_INDEX";

    public static Intent getIntent(Context ctx, int tabIndex, Class<? extends CFActivity> cls) {
        Intent intent = new Intent(ctx, cls);
        intent.putExtra(VIEW_INDEX, tabIndex);
        return intent;
    }

    public static int getViewIndex(Intent i) {
        return i.getIntExtra(VIEW_INDEX, -1);
    }
}
