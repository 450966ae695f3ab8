/*
 * Opens a folio as an Operation: the constructor stores the folio, postConstruct makes that folio
 * the owner, and doWork hands it to the injected FolioOpenController.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.library.FolioOpenController;
import com.telmevia.brochure.galapagos.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void>
{
    Folio _folio;
    @Inject FolioOpenController _folioOpenController;

    protected ViewFolio(Folio folio)
    {
        super(false);
        _folio = folio;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        //Set as dependent on folio
        setOwner(_folio);
    }


    @Override
    protected void doWork() throws Throwable
    {
        // The controller field is null unless injection has run before doWork.
        _folioOpenController.openFolio(_folio);
    }
}
