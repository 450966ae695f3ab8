/*
 * JavaScript API service registered under the name receiptService. It keeps the library model it
 * was constructed with, and each activation adds a handler to that model's change signal before
 * the base class activation runs.
 */
package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.signal.Signal;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

public class ReceiptApi extends JsApiService {

    private LibraryModel _libraryModel;


    @Inject
    ReceiptApi(LibraryModel libraryModel) {
        _libraryModel = libraryModel;
    }

    /**
     * Each dispatch delivers a batch of property changes, and the handler checks the property name
     * of every change in the list.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryModelChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
                String propertyName = change.getPropertyName();
                if ("isCurrentlySubscribed".equals(propertyName)) {
                }
            }
        }
    };

    @Override
    public java.lang.String getName() { return "receiptService";}

    @Override
    protected void call(JsApiAction action) {

    }

    @Override
    public JSONObject onActivate() {
        _libraryModel.getChangedSignal().add(_libraryModelChangedHandler);
        // The subscription is in place before the base activation builds and returns its JSON.
        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        return null;
    }
}
