/*
 * Runs when store setup ends, and both outcomes act on flag 1 of the owner's manager, so a failed
 * setup removes the flag rather than leaving an earlier value.
 */
package hr.zalritro.arthur.common.inapp;

import hr.zalritro.arthur.common.inapp.util.BillingResult;
import hr.zalritro.arthur.common.inapp.util.SetupFinishedListener;

/**
 * Keeps the Google flag only when the store's billing setup succeeded.
 */
final class SetupListener implements SetupFinishedListener {

    final GoogleBilling owner;

    SetupListener(GoogleBilling billing) {
        this.owner = billing;
    }

    @Override
    public final void onSetupFinished(BillingResult result) {
        if (result.isSuccess())
            owner.manager.addSupported(1);
        else
            owner.manager.removeSupported(1);
    }
}
