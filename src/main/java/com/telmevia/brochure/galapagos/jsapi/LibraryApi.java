/*
 * Publishes the library model's folios to a JavaScript bridge as one map, keyed "folioMap", and
 * keeps that map current through signals. onActivate has init create the handlers, then registers
 * them on the folio collection's add and remove signals and on each folio's change and operation
 * signals; deactivate unhooks them once the service is no longer active. getInitJson sends the
 * full snapshot. After that the handlers send partial updates: added folios as whole objects,
 * removed folios as ids, and per-folio property or transaction changes addressed at
 * folioMap['<id>']. getFolioJsonValue turns folio properties into bridge values, and
 * FOLIO_PROP_NAME_MAP renames them for the script side.
 */
package com.telmevia.brochure.galapagos.jsapi;

import android.content.res.Resources;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.BaseFolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioArchive;
import com.telmevia.brochure.galapagos.library.operation.FolioPurchase;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationOwner;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Exposes the library's folios to the JavaScript bridge as a folio map. */
@Singleton
public class LibraryApi extends JsApiService
{
  /**
   * Returns the fixed key under which the mediators file this service in their _services table.
   */
  @Override
  public String getName()
  {
    return API_NAME;
  }


  /**
   * @see JsApiService#onActivate()
   */
  @Override
  public JSONObject onActivate()
  {
    // The handlers stay null until init creates them, so this call has to come before every signal
    // registration below.
    init();

    // A null folio map leaves nothing to watch, but activation still goes on to the superclass.
    SignalingMap<String, Folio> folios = _libraryModel.getFolios();
    if (folios != null)
    {
      // connect to add/remove signals
      folios.getAddSignal().add(_folioAddedHandler);
      folios.getRemoveSignal().add(_folioRemovedHandler);

      // connect signals of existing records
      for (Folio folio : folios.values())
      {
        // Folios already present never fire the add signal, so their change and operation signals
        // are hooked here; folios that arrive later are hooked in onFolioAdded.
        addFolioSignals(folio);
      }
    }

    return super.onActivate();
  }


  /**
   * @see com.telmevia.brochure.galapagos.jsapi.JsApiService#deactivate(com.telmevia.brochure.galapagos.jsapi.JsApiMediator)
   */
  @Override
  public void deactivate(JsApiMediator mediator)
  {
    // The superclass runs first because the _active flag it leaves behind decides below whether to
    // unhook.
    super.deactivate(mediator);

    // Only the last mediator's leaving deactivates the service and unhooks its signals.
    SignalingMap<String, Folio> folios = _libraryModel.getFolios();
    if (folios != null && !_active)
    {
      // disconnect from add/remove signals
      folios.getAddSignal().remove(_folioAddedHandler);
      folios.getRemoveSignal().remove(_folioRemovedHandler);

      // disconnect signals of existing records
      for (Folio folio : folios.values())
      {
        // Removal matches the handler instances that onActivate registered, so these fields must
        // hold those same instances when this runs.
        removeFolioSignals(folio);
      }
    }
  }


  /** @see com.telmevia.brochure.galapagos.jsapi.JsApiService#getInitJson() */
  @Override
  protected JSONObject getInitJson()
  {
    // Builds {"path": "libraryService", "update": {"folioMap": [folio, ...]}} as the full
    // snapshot; a JSONException is logged and returns null instead of a partial object.
    JSONObject json = null;
    try
    {
      json = new JSONObject();
      JSONObject update = null;

      json.put("path", getName());

      update = new JSONObject();

      JSONArray jsonArr = new JSONArray();

      // With no folio map the snapshot still carries an empty folioMap array.
      if (_libraryModel.getFolios() != null)
      {
        for (Folio folio : _libraryModel.getFolios().values())
        {
          jsonArr.put(getFolioJson(folio));
        }
      }

      update.put(FOLIO_MAP_KEY, jsonArr);
      json.put("update", update);
    }
    catch (JSONException e)
    {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      json = null;
    }

    return json;
  }


  /** @param libraryModel */
  @Inject
  LibraryApi(LibraryModel libraryModel)
  {
    // The injection adapter calls this with the bound LibraryModel, and the @Singleton scope lets
    // the mediators share one instance.
    _libraryModel = libraryModel;
  }


  /** Instantiate handlers. */
  private void init()
  {
    // Each handler only forwards its payload to the matching private method on this instance; the
    // operation handler serves both the add and the remove signal of a folio's current operations.
    _folioAddedHandler = new Signal.Handler<List<Folio>>()
    {
      @Override
      public void onDispatch(List<Folio> payload)
      {
        LibraryApi.this.onFolioAdded(payload);
      }
    };

    _folioRemovedHandler = new Signal.Handler<List<Folio>>()
    {
      @Override
      public void onDispatch(List<Folio> payload)
      {
        LibraryApi.this.onFolioRemoved(payload);
      }
    };

    _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
    {
      @Override
      public void onDispatch(List<PropertyChange<Folio>> payload)
      {
        LibraryApi.this.onFolioChanged(payload);
      }
    };

    _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>()
    {
      @Override
      public void onDispatch(List<Operation<?>> payload)
      {
        LibraryApi.this.onFolioCurrentOperationsChanged(payload);
      }
    };
  }


  /** @param folio */
  private void addFolioSignals(Folio folio)
  {
    // All folios share one handler instance per signal, so each handler finds its folio from the
    // payload and not from itself.
    folio.getChangedSignal().add(_folioChangedHandler);
    folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
    folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
  }


  /** @param folio */
  private void removeFolioSignals(Folio folio)
  {
    folio.getChangedSignal().remove(_folioChangedHandler);
    folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
    folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
  }


  /**
   * @param update
   * @throws JSONException
   */
  private void sendFolioMapUpdate(JSONObject update) throws JSONException
  {
    // Addresses the map as a whole, e.g. {"add": [...]} or {"remove": [...]} at path "folioMap".
    sendUpdate(update, FOLIO_MAP_KEY);
  }


  /**
   * @param update
   * @throws JSONException
   */
  private void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException
  {
    // Wraps the changed properties as {"update": {...}} and addresses one entry, e.g. a folio with
    // id "abc" goes to path "folioMap['abc']".
    JSONObject updateObj = new JSONObject();
    updateObj.put("update", update);
    sendUpdate(updateObj, String.format("%s['%s']", FOLIO_MAP_KEY, folio.getId()));
  }


  /**
   * @param payload
   */
  private void onFolioAdded(List<Folio> payload)
  {
    try
    {
      JSONObject update = new JSONObject();

      JSONArray folios = new JSONArray();
      for (Folio folio : payload)
      {
        // Signals are hooked before serialization so that later changes to the new folio get
        // reported; the whole batch goes out as one message.
        addFolioSignals(folio);
        folios.put(getFolioJson(folio));
      }

      update.put("add", folios);

      sendFolioMapUpdate(update);
    }
    catch (JSONException e)
    {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }


  /**
   * @param payload
   */
  private void onFolioRemoved(List<Folio> payload)
  {
    try
    {
      JSONObject update = new JSONObject();

      JSONArray folioIds = new JSONArray();
      for (Folio folio : payload)
      {
        // The folio is unhooked so it stops producing updates, and only its id goes into the
        // remove message.
        removeFolioSignals(folio);
        folioIds.put(folio.getId());
      }

      update.put("remove", folioIds);

      sendFolioMapUpdate(update);
    }
    catch (JSONException e)
    {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }


  /**
   * @param payload
   */
  private void onFolioChanged(List<PropertyChange<Folio>> payload)
  {
    try
    {
      JSONObject update = new JSONObject();
      boolean stateChanged = false;
      Folio folio = null;

      // Every change in the payload is credited to the folio of the first change, so a batch is
      // taken to concern a single folio.
      for (PropertyChange<Folio> change : payload)
      {
        if (folio == null)
        {
          folio = change.getChangedObject();
        }

        // get destination property name
        String propName = FOLIO_PROP_NAME_MAP.get(change.getPropertyName());

        // get value for destination property
        Object value = getFolioJsonValue(folio, change.getPropertyName(), change.getNewValue());

        // Properties missing from FOLIO_PROP_NAME_MAP, and values that resolve to null, are
        // dropped; e.g. a magazineTitle change to "Spring" becomes {"title": "Spring"}.
        if (propName != null && value != null)
        {
          update.put(propName, value);
        }

        // check if property affects a folio's current state
        if (FOLIO_STATE_PROPERTIES.contains(change.getPropertyName()))
        {
          // state is derived, not stored, so a change to any input of getFolioState forces it to
          // be recomputed and sent, even when no other property made it into the update.
          stateChanged = true;
        }
      }

      // manually update folio state
      if (stateChanged)
      {
        update.put("state", getFolioState(folio));
      }

      // An empty payload leaves folio null and nothing is sent; the same holds for a batch whose
      // properties were all dropped.
      if (folio != null && update.length() > 0)
      {
        sendFolioUpdate(update, folio);
      }
    }
    catch (JSONException e)
    {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }


  /**
   * @param payload
   */
  private void onFolioCurrentOperationsChanged(List<Operation<?>> payload)
  {
    // An empty payload is ignored, and only the first operation's owner is checked, so an owner
    // that is not a Folio sends nothing.
    if (payload.size() > 0)
    {
      OperationOwner owner = payload.get(0).getOwner();
      if (owner instanceof Folio)
      {
        Folio folio = (Folio)owner;
        JSONArray transactionsJson = new JSONArray();
        // The full current operation set is sent, not only the operations in the payload: its keys
        // become the currentTransactions array.
        for (String transactionId : folio.getCurrentOperations().keySet())
        {
          transactionsJson.put(transactionId);
        }
        JSONObject update = new JSONObject();
        try
        {
          update.put("currentTransactions", transactionsJson);

          sendFolioUpdate(update, folio);
        }
        catch (JSONException e)
        {
          DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
      }
    }
  }


  /**
   * @param folio
   * @return JSONObject with folio properties.
   * @throws JSONException
   */
  protected JSONObject getFolioJson(Folio folio) throws JSONException
  {
    // Passes null as the new value so that getFolioJsonValue reads each mapped property from the
    // folio itself; the object is tagged {"type": "Folio"}.
    JSONObject json = new JSONObject();
    json.put(TYPE_KEY, FOLIO_TYPE_VALUE);

    for (Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet())
    {
      Object value = getFolioJsonValue(folio, entry.getKey(), null);
      json.put(entry.getValue(), value);
    }

    return json;
  }


  /**
   * If not free, the folio broker is "appleStore" else "noChargeStore".
   *
   * @param folio
   * @return The FolioBroker
   */
  protected String getFolioBroker(Folio folio)
  {
    // folio broker
    if (folio.isFree())
    {
      return "noChargeStore";
    }
    return "appleStore";
  }


  /**
   * If a download or purchase is running, its state is returned;
   * a running archive yields null.
   * Else, 1000 is returned if the folio isInstalled()
   * Else, 200 is returned if the folio canDownload()
   * Else, 100 is returned if the folio canPurchase()
   * Else, 50 is returned
   *
   * @param folio
   * @return FolioState value
   */
  protected Integer getFolioState(Folio folio)
  {
    // 0 means "not decided yet": a running operation sets the state first, and the static checks
    // run only when none applies. Example: a folio that is not installed, cannot be downloaded but
    // can be purchased gives 100, and a running download gives 201 whatever isInstalled says.
    Integer state = 0;

    // calculate state from folio
    Operation currentOperation = folio.getCurrentStateChangingOperation();
    if (currentOperation instanceof BaseFolioDownload)
    {
      state = FOLIO_STATE_DOWNLOAD_RUNNING;
    }
    else if (currentOperation instanceof FolioPurchase)
    {
      state = FOLIO_STATE_PURCHASE_RUNNING;
    }
    else if (currentOperation instanceof FolioArchive)
    {
      // A running archive returns null here instead of falling through to the static checks.
      return null;
    }

    // calculate state from isInstalled, canDownload, canPurchase
    if (state == 0)
    {
      if (folio.isInstalled())
      {
        state = FOLIO_STATE_INSTALLED;
      }
      else
      {
        if (folio.canDownload())
        {
          state = FOLIO_STATE_DOWNLOAD_AVAILABLE;
        }
        else
        {
          if (folio.canPurchase())
          {
            state = FOLIO_STATE_PURCHASE_AVAILABLE;
          }
          else
          {
            state = FOLIO_STATE_UNKNOWN;
          }
        }
      }
    }

    return state;
  }


  /**
   * @param folio
   * @return The cover_free string if folio.isFree(), else folio.getPrice()
   */
  protected String getFolioPrice(Folio folio)
  {
    // folio price
    if (folio.isFree())
    {
      // A free folio shows a localized label from the app resources instead of a price, which
      // needs the application context.
      final Resources resources = MainApplication.getAppContext().getResources();
      return resources.getString(R.string.cover_free);
    }
    else
    {
      return folio.getPrice();
    }
  }


  /**
   * @param folio
   * @return The entitlement type (i.e. free, receipt, subscription)
   */
  protected int getFolioEntitlementType(Folio folio)
  {
    String entitlementType = folio.getEntitlementType();

    // Known types map to 1 through 5, and a non-empty unknown type such as "gift" gives 0; with no
    // type at all, a free folio still gives 1.
    if (!Strings.isNullOrEmpty(entitlementType))
    {
      if (entitlementType.equals("free"))
      {
        return 1;
      }
      if (entitlementType.equals("receipt"))
      {
        return 2;
      }
      if (entitlementType.equals("subscription"))
      {
        return 3;
      }
      if (entitlementType.equals("integrator"))
      {
        return 4;
      }
      if (entitlementType.equals("promotion"))
      {
        return 5;
      }
    }
    else // no entitlement type: fall back on isFree()
    {
      if (folio.isFree())
      {
        return 1;
      }
    }

    return 0;
  }


  /**
   * @param folio
   * @return The appropriate value for the given property
   */
  protected Object getFolioJsonValue(Folio folio, String propName, Object value)
  {
    // value is the new value from a PropertyChange, or null when a whole folio is serialized; a
    // plain property keeps a non-null value and otherwise reads the folio, e.g. ("canDownload",
    // null) returns folio.canDownload().
    if (propName.equals("id"))
    {
      value = (value != null) ? value : folio.getId();
    }
    else if (propName.equals("downloadSize"))
    {
      value = (value != null) ? value : folio.getDownloadSize();
    }
    else if (propName.equals("magazineTitle"))
    {
      value = (value != null) ? value : folio.getMagazineTitle();
    }
    else if (propName.equals("canDownload"))
    {
      value = (value != null) ? value : folio.canDownload();
    }
    else if (propName.equals("isViewable"))
    {
      value = (value != null) ? value : folio.isViewable();
    }
    else if (propName.equals("canArchive"))
    {
      value = (value != null) ? value : folio.canArchive();
    }
    else if (propName.equals("canUpdate"))
    {
      value = (value != null) ? value : folio.canUpdate();
    }
    else if (propName.equals("canPurchase"))
    {
      value = (value != null) ? value : folio.canPurchase();
    }
    else if (propName.equals("productId"))
    {
      value = (value != null) ? value : folio.getProductId();
    }
    else if (propName.equals("folioNumber"))
    {
      value = (value != null) ? value : folio.getFolioNumber();
    }
    else if (propName.equals("date"))
    {
      // Dates travel as epoch milliseconds; a new value that is not a Date is ignored, the folio's
      // own date is read, and a missing date gives null.
      if (value != null && value instanceof Date)
      {
        value = ((Date)value).getTime();
      }
      else
      {
        value = (folio.getDate() != null) ? folio.getDate().getTime() : null;
      }
    }
    else if (propName.equals("description"))
    {
      value = (value != null) ? value : folio.getDescription();
    }
    else if (propName.equals("filter"))
    {
      value = (value != null) ? value : folio.getFilter();
    }
    else if (propName.equals("targetDimensions"))
    {
      // A non-null new value is kept as it is, without toString.
      if (value == null)
      {
        value = (folio.getTargetDimensions() != null) ? folio.getTargetDimensions().toString() : null;
      }
    }
    else if (propName.equals("isCompatible"))
    {
      value = (value != null) ? value : folio.isCompatible();
    }
    else if (propName.equals("hasSections"))
    {
      // Always false, whatever the folio holds.
      value = false;
    }
    else if (propName.equals("isFree"))
    {
      // broker is "noChargeStore" or "appleStore"
      value = getFolioBroker(folio);
    }
    else if (propName.equals("price"))
    {
      // Like broker above, price, entitlementType, state and currentTransactions ignore the passed
      // value and recompute from the folio, so a change event only triggers the recomputation.
      value = getFolioPrice(folio);
    }
    else if (propName.equals("entitlementType"))
    {
      value = getFolioEntitlementType(folio);
    }
    else if (propName.equals("state"))
    {
      value = getFolioState(folio);
    }
    else if (propName.equals("currentTransactions"))
    {
      JSONArray transactionsJson = new JSONArray();

      // The array is assigned before it is filled and ends up holding the keys of the current
      // operations.
      value = transactionsJson;
      for (String transactionId : folio.getCurrentOperations().keySet())
      {
        transactionsJson.put(transactionId);
      }
    }
    else if (propName.equals("storeDescription"))
    {
      value = (value != null) ? value : folio.getStoreDescription();
    }
    else
    {
      // Names outside this list give null, which onFolioChanged then drops.
      value = null;
    }

    return value;
  }

  /**
   * Service name, also sent as the path of the init snapshot.
   */
  protected static final String    API_NAME                   = "libraryService";
  protected static final String    TYPE_KEY                   = "type";
  protected static final String    FOLIO_TYPE_VALUE           = "Folio";
  protected static final String    FOLIO_MAP_KEY              = "folioMap";
  protected static final String    CURRENT_TRANSACTIONS_KEY   = "currentTransactions";
  /**
   * Property names whose change alters what getFolioState returns, and so forces a state update in
   * onFolioChanged.
   */
  protected static final List<String> FOLIO_STATE_PROPERTIES  =
                                                                  Arrays.asList("currentStateChangingOperation",
                                                                          "isInstalled", "canDownload", "canPurchase");

  /**
   * State codes sent to the script side; getFolioState picks the first that applies, checking
   * running operations before static capabilities.
   */
  private static final int FOLIO_STATE_UNKNOWN            = 50;
  private static final int FOLIO_STATE_PURCHASE_AVAILABLE = 100;
  private static final int FOLIO_STATE_PURCHASE_RUNNING   = 101;
  private static final int FOLIO_STATE_DOWNLOAD_AVAILABLE = 200;
  private static final int FOLIO_STATE_DOWNLOAD_RUNNING   = 201;
  private static final int FOLIO_STATE_INSTALLED          = 1000;

  /**
   * Maps folio property names, as they appear in PropertyChange events and getFolioJsonValue, to
   * script-side keys, and also sets which properties getFolioJson emits; note renames such as
   * description to folioDescription and storeDescription to description.
   */
  protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>()
                                                                 {
                                                                   {
                                                                     put("id", "id");
                                                                     put("downloadSize", "downloadSize");
                                                                     put("magazineTitle", "title");
                                                                     put("canDownload", "isDownloadable");
                                                                     put("isViewable", "isViewable");
                                                                     put("canArchive", "isArchivable");
                                                                     put("canUpdate", "isUpdatable");
                                                                     put("productId", "productId");
                                                                     put("folioNumber", "folioNumber");
                                                                     put("date", "publicationDate");
                                                                     put("description", "folioDescription");
                                                                     put("price", "price");
                                                                     put("filter", "filter");
                                                                     put("targetDimensions", "targetDimensions");
                                                                     put("canPurchase", "isPurchasable");
                                                                     put("entitlementType", "entitlementType");
                                                                     put("hasSections", "hasSections");
                                                                     put("isFree", "broker"); // will give string
                                                                     put("isCompatible", "isCompatible");
                                                                     put("state", "state");
                                                                     put("currentTransactions", "currentTransactions");
                                                                     put("storeDescription", "description");
                                                                   }
                                                                 };

  /**
   * Null until onActivate calls init.
   */
  private Signal.Handler<List<Folio>>           _folioRemovedHandler       = null;

  private Signal.Handler<List<Folio>>           _folioAddedHandler         = null;

  private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler       = null;

  private Signal.Handler<List<Operation<?>>>      _folioCurrentOperationsChanged = null;

  /**
   * Set once by the injected constructor; it supplies the folio map.
   */
  private LibraryModel                               _libraryModel              = null;
}
