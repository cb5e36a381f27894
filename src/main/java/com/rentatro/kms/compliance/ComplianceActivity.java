/*
 * Registers itself with the ComplianceService singleton and has the service show the view in
 * onCreate, then unregisters in onDestroy.
 */
package com.rentatro.kms.compliance;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the consent view when the module param useComplianceActivity is true;
 * ComplianceService.tryCloseView finishes it.
 */
public class ComplianceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComplianceService service = ComplianceService.getInstance();
        service.setComplianceActivity(this);
        service.showView(this);
    }

    @Override
    protected void onDestroy() {
        ComplianceService service = ComplianceService.getInstance();
        // Clears the service's reference only while it still points here, so a newer
        // ComplianceActivity that registered meanwhile stays registered.
        if (service.mComplianceActivity == this) {
            service.setComplianceActivity(null);
        }
        super.onDestroy();
    }
}
