// Injected when the page starts loading, so that touches made before it has loaded reach the
// viewer too; adobe_event_bridge.js (same code) follows when the page has loaded, and whichever
// runs first installs the bridge.
(function () {
    if (window._adobedps_event_bridge || typeof _adobedps_native_overlay === 'undefined') return;
    window._adobedps_event_bridge = true;
    var lastTouch = 0;
    function send(type, p, consumed) {
        _adobedps_native_overlay.jsEvent(type, Math.round(p.clientX), Math.round(p.clientY), !!consumed);
    }
    function onTouch(type) {
        return function (e) {
            lastTouch = Date.now();
            var p = e.changedTouches && e.changedTouches[0];
            if (p) send(type, p, e.defaultPrevented || e.type === 'touchcancel');
        };
    }
    function onMouse(e) {
        if (Date.now() - lastTouch > 1000) send(e.type, e, e.defaultPrevented);
    }
    // Bubble phase on window, so the page's own handlers have run first.
    window.addEventListener('touchstart', onTouch('mousedown'), false);
    window.addEventListener('touchend', onTouch('mouseup'), false);
    window.addEventListener('touchcancel', onTouch('mouseup'), false);
    window.addEventListener('mousedown', onMouse, false);
    window.addEventListener('mouseup', onMouse, false);
})();
