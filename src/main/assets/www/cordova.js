// The pages' side of the Cordova 2.x bridge (stand-in, see README): cordova.exec hands a call to the
// app's plugins through prompt(), and the app answers through cordova.callbackFromNative.
var cordova = {
    nextId: 0,
    callbacks: {},
    exec: function (success, fail, service, action, args) {
        var id = service + cordova.nextId++;
        cordova.callbacks[id] = {success: success, fail: fail};
        prompt(JSON.stringify(args || []), 'gap:' + JSON.stringify([service, action, id, true]));
    },
    callbackFromNative: function (id, ok, status, message, keep) {
        var callback = cordova.callbacks[id], run = callback && (ok ? callback.success : callback.fail);
        if (run && status !== 0) run(message);
        if (!keep) delete cordova.callbacks[id];
    }
};
