// window.open(url) hands the url (made absolute) to the viewer, which follows navto:/goto: links
// itself and opens other urls outside this web view.
(function () {
    if (window._adobedps_new_windows || typeof _adobedps_native_overlay === 'undefined') return;
    window._adobedps_new_windows = true;
    window.open = function (url) {
        if (url) {
            var a = document.createElement('a');
            a.href = url;
            _adobedps_native_overlay.openInNewWindow(a.href);
        }
        return null;
    };
})();
