/*
 * Defines the contract for checking whether the service is up and for starting a location or
 * member change.
 */
package pt.beware.wdaa.b2b.model;

import android.content.Context;

public interface ChangeLocationInteractor {
    boolean isServiceUp(Context context);

    void changeLocation(Context context, boolean askForConfirmation);
}
