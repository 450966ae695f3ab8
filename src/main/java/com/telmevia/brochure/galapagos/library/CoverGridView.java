/*
 * List view that shows the library's cover grid. It injects its services, reads the spacing
 * attributes, and adds header rows: an optional entitlement banner and a spacer. It gives each
 * CoverAdapter its spacing and a column count chosen from the measured width in dp. While attached
 * it listens to the library model's changed signal and toggles the banner's visibility when the
 * sign-in state changes. The banner shows only when it is configured and either the user is signed
 * out or auto-hide is not switched on.
 */
package com.telmevia.brochure.galapagos.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.AssetUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView {

    @Inject
    SettingsService _settingsService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    AssetUtils _assetUtils;

    private CoverAdapter _adapter;
    private Context _context;
    private AttributeSet _attrs;

    /**
     * Pixels per dp along x: xdpi divided by the default density, so a 320 xdpi screen gives 2.0.
     */
    private float _dpiMultiplier;

    private int _verticalSpacing = 0;
    private int _horizontalSpacing = 0;
    private EntitlementBannerView _entitlementBanner;
    /**
     * Boxed; canShowEntitlementBanner treats null as auto-hide off.
     */
    private Boolean _bannerAutoHide;
    private boolean _bannerAvailable = false;

    public CoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        // Headers are added here, in the constructor, so they exist before any adapter is set.
        processAttributes();
        _dpiMultiplier = this.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();
        _dpiMultiplier = this.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    private void processAttributes() {
        this._bannerAutoHide = this._settingsService.getBoolean("AutoHideEntitlementBanner");
        this._bannerAvailable = _assetUtils.evaluateBannerAvailability();

        TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);

        // getDimensionPixelOffset will convert the dimension in pixels.
        _horizontalSpacing = a.getDimensionPixelOffset(0, 0);
        _verticalSpacing = a.getDimensionPixelOffset(1, 0);
        // Headers are built after the spacing is read, since the spacer's height is the vertical
        // spacing.
        addHeaders();
        a.recycle();
    }

    @Override
    public void setAdapter(android.widget.ListAdapter adapter) {
        // Any adapter that is not a CoverAdapter is not passed to the list at all, so the list
        // keeps its previous adapter.
        if (adapter instanceof CoverAdapter) {
            CoverAdapter coverAdapter = (CoverAdapter)adapter;
            // Allow the Adapter to know what the spacing needs to be
            coverAdapter.setSpacing(_horizontalSpacing, _verticalSpacing);
            // Spacing is handed to the adapter before super.setAdapter, so the rows created by the
            // first layout already use it.
            super.setAdapter(adapter);
            _adapter = coverAdapter;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // Example: a 1080 px measured width with a multiplier of 2.0 is 540 dp, which falls in the
        // 512 to 1024 band and gives 3 columns.
        float widthDp = width / _dpiMultiplier;

        // The column count is set only after super.onMeasure has measured. setNumColumns refreshes
        // the data, which leads to a new layout, only when the count actually differs.
        if (_adapter != null) {
            // Pick the column count from the width in dp
            if (widthDp < 300) {
                _adapter.setNumColumns(1);
            } else if (widthDp < 512) {
                _adapter.setNumColumns(2);
            } else if (widthDp < 1024) {
                _adapter.setNumColumns(3);
            } else {
                _adapter.setNumColumns(4);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adding a handler that is already bound does nothing.
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        _libraryModel.getChangedSignal().remove(_changeHandler);
        // The grid leaves the window only when its fragment's view is discarded. The banner is
        // told here, since a header scrolled out of the list is not detached with it.
        if (_entitlementBanner != null) {
            _entitlementBanner.deactivateServices();
        }
        super.onDetachedFromWindow();
    }

    private void addHeaders() {
        addEntitlementBanner();

        View spacer = new View(getContext());
        // Spacer row as tall as the vertical spacing, placed after the banner and above the first
        // row of covers.
        spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _verticalSpacing));
        addHeaderView(spacer);
    }

    private void addEntitlementBanner() {
        if (entitlementBannerConfigured()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View bannerContainer = inflater.inflate(R.layout.view_entitlement_banner, null);
            _entitlementBanner = (EntitlementBannerView) bannerContainer.findViewById(R.id.entitlement_banner);

            // Starts hidden and is shown only if canShowEntitlementBanner passes at construction;
            // later sign-in changes go through _changeHandler.
            _entitlementBanner.setVisibility(View.GONE);
            this.addHeaderView(bannerContainer);

            if (canShowEntitlementBanner()) {
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean canShowEntitlementBanner() {
        return entitlementBannerConfigured() &&
                (!_libraryModel.isSignedIn() || (_bannerAutoHide == null || !_bannerAutoHide));
    }

    private boolean entitlementBannerConfigured() {
        return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }

    private boolean isShowingEntitlementBanner() {
        // The configured check short-circuits before the banner field is read, since the banner is
        // only created when it is configured.
        return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE;
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> object) {
            for (PropertyChange<LibraryModel> change : object) {
                if (change.getPropertyName().equals("isSignedIn")) {
                    // Acts only when the wanted and the current visibility differ, so a repeat
                    // isSignedIn change to the same state does nothing.
                    if (canShowEntitlementBanner() != isShowingEntitlementBanner()) {

                        // Posted so the visibility change runs on the view's UI thread, whatever
                        // thread dispatched the signal.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Flips the current state rather than applying the computed one;
                                // the state is read again when the runnable runs.
                                if (isShowingEntitlementBanner()) {
                                    _entitlementBanner.setVisibility(GONE);
                                } else {
                                    _entitlementBanner.setVisibility(VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        }
    };
}
