// window.open(url) hands the url (made absolute) to the viewer, which follows navto:/goto: links
// itself and opens other urls outside this web view. So do taps on links that open a new window
// (target _blank) and on navto:/goto: links, which the web view itself does not load.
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
    document.addEventListener('click', function (e) {
        var a = e.target;
        while (a && !(a.tagName === 'A' && a.href)) a = a.parentNode;
        if (!a || e.defaultPrevented) return;
        if (a.target === '_blank' || /^(navto|goto):/i.test(a.href)) {
            e.preventDefault();
            _adobedps_native_overlay.openInNewWindow(a.href);
        }
    }, false);
})();
