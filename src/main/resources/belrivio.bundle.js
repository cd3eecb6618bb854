/*
 * BELRIVIO web client: talks to BELRIVIOWebServer over ws://localhost:64693/ (JSON text frames).
 *
 *   var client = new Belrivio.Client();
 *   client.on("ScanEvent", function (event, device) { ... });   // "*" receives every event
 *   client.connect().then(function () {
 *       return client.request("GetConnectionCode");               // GENERAL_REQUEST
 *   }).then(function (action) { ... });                          // {name, success, data, message, throwable}
 *   client.deviceRequest("SetLEDColor", {red: 255, green: 0, blue: 0}, "AA:BB:CC:DD:EE:FF");
 */
(function (root) {
    "use strict";

    function Client(url) {
        this.url = url || "ws://localhost:64693/";
        this.socket = null;
        this.nextId = 1;
        this.pending = {};          // request id -> resolve
        this.versionWaiting = [];   // NWL_VERSION replies carry no id, so they are answered in order
        this.listeners = {};
    }

    Client.prototype.connect = function () {
        var self = this;
        return new Promise(function (resolve, reject) {
            var socket = new WebSocket(self.url);
            socket.onopen = function () { resolve(self); };
            socket.onerror = function (error) { reject(error); };
            socket.onclose = function () { self.socket = null; };
            socket.onmessage = function (message) { self.receive(message.data); };
            self.socket = socket;
        });
    };

    Client.prototype.close = function () {
        if (this.socket) this.socket.close();
    };

    Client.prototype.send = function (json) {
        if (!this.socket) throw new Error("Not connected to the BELRIVIO web server.");
        this.socket.send(JSON.stringify(json));
    };

    // Sends an action and resolves with the reply's action object; check its "success".
    Client.prototype.sendAction = function (type, name, data, device) {
        var self = this;
        var id = this.nextId++;
        var json = {type: type, id: id, action: {name: name, data: data || {}}};
        if (device) json.device = device;
        return new Promise(function (resolve) {
            self.pending[id] = resolve;
            self.send(json);
        });
    };

    // An action that needs no device.
    Client.prototype.request = function (name, data) {
        return this.sendAction("GENERAL_REQUEST", name, data);
    };

    // An action on a device; without an address the first connected device is used.
    Client.prototype.deviceRequest = function (name, data, device) {
        return this.sendAction("DEVICE_REQUEST", name, data, device);
    };

    // Resolves with the major version of the library the server runs.
    Client.prototype.version = function () {
        var self = this;
        return new Promise(function (resolve) {
            self.versionWaiting.push(resolve);
            self.send({type: "NWL_VERSION"});
        });
    };

    // level: "INFO", "WARN", "DEBUG" or "ERROR"; written to the server's log.
    Client.prototype.log = function (level, message) {
        this.send({type: "LOG", level: level, message: message});
    };

    // listener(event, device) with event = {name, data}.
    Client.prototype.on = function (name, listener) {
        (this.listeners[name] = this.listeners[name] || []).push(listener);
        return this;
    };

    Client.prototype.receive = function (text) {
        var json = JSON.parse(text);
        if (json.type === "ACTION") {
            var resolve = this.pending[json.id];
            delete this.pending[json.id];
            if (resolve) resolve(json.action);
        } else if (json.type === "EVENT") {
            this.emit(json.event, json.device);
        } else if (json.type === "NWL_VERSION") {
            var version = this.versionWaiting.shift();
            if (version) version(json.version);
        }
    };

    Client.prototype.emit = function (event, device) {
        var lists = [this.listeners[event.name] || [], this.listeners["*"] || []];
        for (var i = 0; i < lists.length; i++) {
            var list = lists[i].slice();
            for (var j = 0; j < list.length; j++) list[j](event, device);
        }
    };

    root.Belrivio = {Client: Client};
    if (typeof module !== "undefined" && module.exports) module.exports = root.Belrivio;
})(typeof window !== "undefined" ? window : this);
