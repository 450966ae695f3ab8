// Touch bridge: tells the viewer about each press and release in the page, and whether the page
// called preventDefault on it, through _adobedps_native_overlay.jsEvent(type, x, y, consumed).
// The viewer replays an unconsumed tap to its own gestures. Touches come as "mousedown" and
// "mouseup"; the mouse events a browser synthesizes after a touch are skipped.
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
