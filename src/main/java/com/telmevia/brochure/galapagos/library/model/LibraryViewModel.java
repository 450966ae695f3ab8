/*
 * Keeps a sorted, filtered list of folios for display and tells listeners, through a changed
 * signal, when that list changes. The constructor hooks the library model's change signal and the
 * operation manager's add signal. When the library's current state-changing operation becomes a
 * library update or sign-out, a one-shot handler recomputes the list after that operation finishes
 * without error. updateDisplayableFolios filters and sorts on the background executor and replaces
 * the stored list only when its contents differ, so getDisplayableFolios returns null until the
 * first recomputation completes.
 */
package com.telmevia.brochure.galapagos.library.model;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.library.operation.FolioArchive;
import com.telmevia.brochure.galapagos.library.operation.FolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioDownloadProgress;
import com.telmevia.brochure.galapagos.library.operation.LibraryUpdate;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationManager;
import com.telmevia.brochure.galapagos.library.operation.SignOut;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.RenditionUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel
{
    @Inject
    LibraryModel _libraryModel;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    RenditionUtils _renditionUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    OperationManager _operationManager;

    /**
     * Dispatched with null whenever _displayableFolios is replaced by a list with different
     * contents.
     */
    private final SignalFactory.SignalImpl<Void> _changedSignal;

    private List<Folio> _displayableFolios = null;

    /**
     * Reacts only to changes whose property name is "currentStateChangingOperation", and ignores
     * every other library property change.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes)
        {
            for (PropertyChange<LibraryModel> change : changes)
            {
                if (change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    Operation op = _libraryModel.getCurrentStateChangingOperation();
                    if (op instanceof LibraryUpdate || op instanceof SignOut)
                    {
                        // addOnce makes the handler fire for this operation's completion only, so
                        // each new update or sign-out needs its own registration, which this
                        // change event supplies.
                        op.getWorkDoneSignal().addOnce(_updateDoneHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> data)
        {
            // Only recalculate on a successful update
            if (data.getThrowable() == null)
            {
                updateDisplayableFolios();
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> data)
        {
        }
    };

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> data)
        {
        }
    };

    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>()
    {
        @Override
        public void onDispatch(List<Operation<?>> data)
        {
            // Only the first operation in the dispatched list is inspected.
            Operation<?> operation = data.get(0);
            if (operation != null)
            {
                // Download and archive operations get a removed-signal handler, and other
                // operation types are left alone.
                if (operation instanceof FolioDownload)
                {
                    ((FolioDownload) operation).getRemovedSignal().add(_folioDownloadDoneHandler);
                }
                else if (operation instanceof FolioArchive)
                {
                    ((FolioArchive) operation).getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

    /**
     * Orders folios newest date first, then by magazine title and then folio number (both ignoring
     * case), then stage folios before the others. At the date, title and number levels a null
     * value sorts before a non-null one. For example, two folios with equal dates and titles
     * "beta" and "Alpha" put "Alpha" first, because compareToIgnoreCase ranks it lower.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>()
    {
        @Override
        public int compare(Folio l, Folio r)
        {
            int result = 0;

            Date lDate = l.getDate();
            Date rDate = r.getDate();

            if (lDate == null && rDate == null)
            {
                result = 0;
            }
            else if (lDate == null)
            {
                // A folio without a date sorts ahead of any dated folio.
                result = -1;
            }
            else if (rDate == null)
            {
                result = 1;
            }
            else
            {
                // We want latest dates first - so reverse compare
                result = -lDate.compareTo(rDate);
            }

            if (result == 0)
            {
                String lTitle = l.getMagazineTitle();
                String rTitle = r.getMagazineTitle();

                if (lTitle == null && rTitle == null)
                {
                    result = 0;
                }
                else if (lTitle == null)
                {
                    result = -1;
                }
                else if (rTitle == null)
                {
                    result = 1;
                }
                else
                {
                    result = lTitle.compareToIgnoreCase(rTitle);
                }

                if (result == 0)
                {
                    String lFolioNumber = l.getFolioNumber();
                    String rFolioNumber = r.getFolioNumber();

                    if (lFolioNumber == null && rFolioNumber == null)
                    {
                        result = 0;
                    }
                    else if (lFolioNumber == null)
                    {
                        result = -1;
                    }
                    else if (rFolioNumber == null)
                    {
                        result = 1;
                    }
                    else
                    {
                        result = lFolioNumber.compareToIgnoreCase(rFolioNumber);
                    }
                }

                if (result == 0)
                {
                    Boolean lIsStage = l.isStage();
                    Boolean rIsStage = r.isStage();

                    // Stage folios sort before non-stage ones.
                    result = Boolean.valueOf(rIsStage).compareTo(lIsStage);
                }
            }

            return result;
        }
    };

    @Inject
    public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel)
    {
        // Injection has to happen before the next line, which reads _operationManager; without it
        // that field would still be null here.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);

        _changedSignal = signalFactory.createSignal();

        // Subscribes through the constructor argument rather than through the injected
        // _libraryModel field.
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    public SignalFactory.SignalImpl<Void> getChangedSignal()
    {
        return _changedSignal;
    }

    public void updateDisplayableFolios()
    {
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Copies the map values into a new list, so removals and sorting work on this copy
                // and not on the model's own collection.
                List<Folio> folios = new ArrayList<Folio>(_libraryModel.getFolios().values());

                for (Iterator<Folio> i = folios.iterator(); i.hasNext();)
                {
                    Folio f = i.next();

                    // Which filter applies depends on this setting. The other branch keeps more
                    // folios, because it removes a folio only when all five of its conditions
                    // hold.
                    if (_settingsService.isAdobeContentViewer())
                    {
                        // Hide folios that are neither free nor viewable
                        if (!f.isFree() && !f.isViewable())
                        {
                            i.remove();
                        }
                    }
                    else
                    {
                        // Remove folios that are not viewable, have no current state changing
                        // operation, are not free and have neither an entitlement type nor a price.
                        if (!f.isViewable() && f.getCurrentStateChangingOperation() == null && !f.isFree() && Strings.isNullOrEmpty(f.getEntitlementType()) && Strings.isNullOrEmpty(f.getPrice()))
                        {
                            // Example: a folio that is not viewable and not free, with no
                            // operation and no entitlement type but a price of "0.99", is kept
                            // because the price is non-empty.
                            i.remove();
                        }
                    }
                }

                // Sorting happens before the comparison, so a change in order alone also counts as
                // a change.
                Collections.sort(folios, _folioComparator);

                // List.equals compares element by element in order, so a recomputation that yields
                // equal folios in the same order dispatches nothing. The first run always
                // dispatches, because the stored list is still null.
                if (!folios.equals(_displayableFolios))
                {
                    _displayableFolios = folios;

                    // The dispatch is made from inside the executor's task, not from the thread
                    // that called updateDisplayableFolios.
                    _changedSignal.dispatch(null);
                }
            }
        });
    }

    public List<Folio> getDisplayableFolios()
    {
        // Returns null until the first background recomputation has stored a list, and callers
        // share the stored list object until it is replaced.
        return _displayableFolios;
    }
}
