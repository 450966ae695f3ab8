package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.purchasing.Receipt;

import javax.inject.Inject;

/**
 * Registers a purchase receipt for an issue with the entitlement server, in the background. Any
 * failure of the registration is thrown out to Operation, which marks the operation FAILED.
 */
public class RegisterReceipt
        extends Operation<Void>
{
    private String _issueId;
    private Receipt _receipt;

    @Inject
    EntitlementService _entitlementService;

    protected RegisterReceipt(String issueId, Receipt receipt)
    {
        // false: registering a receipt is not state-changing, so other library operations may run
        // while it does.
        super(false);

        _issueId = issueId;
        _receipt = receipt;
    }

    @Override
    protected void doWork()
            throws Throwable
    {
        // Exceptions are deliberately not caught here, so a failed registration reaches Operation
        // and fails the operation.
        _entitlementService.registerReceipt(_issueId, _receipt);
    }
}
