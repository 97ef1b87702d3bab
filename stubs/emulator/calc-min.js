/*
 * Stand-in for the calculator engine, which is not part of this project. It keeps a plain home
 * screen on a 320x240 LCD and hands each new frame to Java as RGB565. EmulatorView puts the Java
 * objects it calls on window: emulatorView (frames, log), emulator (the JSEmulator), pythonComm,
 * goioComm and, when the link is supported, linkStream.
 * Keys: digits and + - * / . ( ) type, ENTER evaluates, CLEAR, DEL, 2ND, ALPHA, ON; GRAPH draws a
 * graph, PRGM enters and leaves the Python mode, APPS the data-collection mode.
 */
var calc_instance = (function () {
  "use strict";
  var W = 320, H = 240, COLS = 40, ROWS = 20;
  var FACTORY_OS_VERSION = "5.8.0.0022";
  // Engine key codes, the same as in the keymap bundles.
  var KEYS = { 1: "ON", 2: "ENTER", 3: "CLEAR", 4: "DEL", 5: "2ND", 6: "ALPHA", 7: "GRAPH", 8: "PRGM", 9: "APPS",
    11: "+", 12: "-", 13: "*", 14: "/", 15: ".", 16: "(", 17: ")" };
  var THEMES = { black: "#2b2b2b", blue: "#2a4f8f", pink: "#d9669e" };
  // 3x5 glyphs: the character, then its five rows, each an octal digit whose 4 is the left pixel.
  var GLYPHS = "075557126227271747371317455711574717674757771122875757975717A25755B65656C34443D65556" +
    "E74647F74644G34553H55755I72227J11152K55655L44447M57755N65555O25552P65644Q25563R65655S34216" +
    "T72222U55557V55552W55775X55255Y55222Z71247+02720-00700*05250/11244.00002,00024(12221)42224" +
    "=07070>42124<12421:02020'22000\"55000_00007?71202!22202[64446]31113 00000^25000#57575%41241";
  var FONT = {};
  var i;
  for (i = 0; i < 10; i++) {
    KEYS[20 + i] = String(i);
  }
  for (i = 0; i < GLYPHS.length; i += 6) {
    FONT[GLYPHS.charAt(i)] = GLYPHS.substr(i + 1, 5);
  }

  var pixels = new Uint16Array(W * H), lastFrame = null, timers = {};
  var state = defaultState(), mode = "home", second = false, alpha = false;
  var theme = "black", nodisplay = false, initialized = false, highlighted = [];
  var graphSpeed = 1, graphColumn = 0, readSpeed = 100, graphing = false, executing = false, transfer = false;
  var pyText = "", dcLines = [];

  function defaultState() {
    return { os: FACTORY_OS_VERSION, lines: [], line: "", ans: 0 };
  }

  function log(message) {
    if (window.emulatorView) {
      window.emulatorView.log(String(message));
    }
  }

  function every(name, ms, work) {
    stop(name);
    timers[name] = setInterval(function () {
      try {
        work();
      } catch (e) {
        log(name + ": " + e);
      }
    }, ms);
  }

  function stop(name) {
    clearInterval(timers[name]);
    delete timers[name];
  }

  function toHex(text) {
    var hex = "";
    for (var k = 0; k < text.length; k++) {
      hex += (0x100 + (text.charCodeAt(k) & 0xff)).toString(16).substr(1);
    }
    return hex;
  }

  function fromHex(hex) {
    var text = "";
    for (var k = 0; k + 1 < hex.length; k += 2) {
      text += String.fromCharCode(parseInt(hex.substr(k, 2), 16));
    }
    return text;
  }

  function checksum(text) {
    var sum = 0;
    for (var k = 0; k < text.length; k++) {
      sum = (sum * 31 + text.charCodeAt(k)) >>> 0;
    }
    return sum.toString(16);
  }

  // A state is its JSON, "#", and the checksum of that JSON; null when they do not match.
  function parseState(data) {
    var at = String(data).lastIndexOf("#");
    if (at < 0 || checksum(data.substring(0, at)) !== data.substring(at + 1)) {
      return null;
    }
    try {
      return JSON.parse(data.substring(0, at));
    } catch (e) {
      return null;
    }
  }

  // ---- screen ----

  function plot(x, y, color) {
    if (x >= 0 && x < W && y >= 0 && y < H) {
      pixels[y * W + x] = color;
    }
  }

  function drawText(text, row, color) {
    for (var c = 0; c < text.length && c < COLS; c++) {
      var glyph = FONT[text.charAt(c).toUpperCase()] || "77777";
      for (var y = 0; y < 5; y++) {
        for (var x = 0; x < 3; x++) {
          if ((glyph.charCodeAt(y) - 48) & (4 >> x)) {
            for (var d = 0; d < 4; d++) {
              plot(c * 8 + 1 + x * 2 + (d & 1), row * 12 + 2 + y * 2 + (d >> 1), color);
            }
          }
        }
      }
    }
  }

  function screenRows() {
    var rows;
    if (mode === "py") {
      rows = pyText.replace(/\r/g, "").split("\n");
      rows[rows.length - 1] += state.line + "_";
    } else if (mode === "dc") {
      rows = dcLines.slice();
    } else {
      rows = state.lines.concat([state.line + "_"]);
    }
    var wrapped = [];
    rows.forEach(function (row) {
      do {
        wrapped.push(row.substr(0, COLS));
        row = row.substr(COLS);
      } while (row.length > 0);
    });
    return wrapped.slice(-(ROWS - 1));
  }

  function drawGraph() {
    var amplitude = Math.max(-2, Math.min(2, state.ans || 1));
    for (var x = 0; x < W; x++) {
      plot(x, 130, 0x8c51);
    }
    for (var y = 12; y < H; y++) {
      plot(160, y, 0x8c51);
    }
    for (x = 0; x < graphColumn; x++) {
      plot(x, 130 - Math.round(50 * amplitude * Math.sin((x - 160) / 25)), 0x001f);
    }
  }

  function render() {
    pixels.fill(0xffff);
    var status = (second ? "2ND " : "") + (alpha ? "ALPHA " : "") + { home: "", py: "PYTHON", dc: "DATA", graph: "GRAPH" }[mode];
    drawText(status, 0, 0x001f);
    if (mode === "graph") {
      drawGraph();
    } else {
      screenRows().forEach(function (row, r) {
        drawText(row, r + 1, 0x0000);
      });
    }
    var hex = new Array(W * H);
    for (var p = 0; p < W * H; p++) {
      hex[p] = (0x10000 + pixels[p]).toString(16).substr(1);
    }
    var frame = hex.join("");
    if (frame !== lastFrame) {
      lastFrame = frame;
      paintLcd();
      if (window.emulatorView) {
        window.emulatorView.lcdFrame(W, H, frame);
      }
    }
  }

  function paintLcd() {
    var canvas = document.getElementById("lcd");
    var context = canvas.getContext("2d");
    var image = context.createImageData(W, H);
    for (var p = 0; p < W * H; p++) {
      var v = pixels[p];
      image.data[p * 4] = (v >> 11) * 255 / 31;
      image.data[p * 4 + 1] = ((v >> 5) & 0x3f) * 255 / 63;
      image.data[p * 4 + 2] = (v & 0x1f) * 255 / 31;
      image.data[p * 4 + 3] = 255;
    }
    context.putImageData(image, 0, 0);
  }

  // ---- home screen ----

  function calculate(expression) {
    if (!/^[0-9+\-*\/().]+$/.test(expression)) {
      return "ERR:SYNTAX";
    }
    var value;
    try {
      value = Function("return (" + expression + ");")();
    } catch (e) {
      return "ERR:SYNTAX";
    }
    if (typeof value !== "number" || !isFinite(value)) {
      return "ERR:DIVIDE BY 0";
    }
    state.ans = value;
    return String(+value.toPrecision(10));
  }

  function handle(key) {
    if (key === "PRGM") {
      return (mode === "py") ? leavePython() : enterPython();
    }
    if (key === "APPS") {
      return (mode === "dc") ? leaveDataCollection() : enterDataCollection();
    }
    if (key === "GRAPH") {
      return startGraph();
    }
    if (mode === "graph") {
      mode = "home";
    }
    if (key === "ON") {
      if (mode === "py") {
        window.pythonComm.pythonSend("03");
      }
      state.line = "";
    } else if (key === "CLEAR") {
      if (state.line === "") {
        state.lines = [];
        dcLines = [];
      }
      state.line = "";
    } else if (key === "DEL") {
      state.line = state.line.slice(0, -1);
    } else if (key === "ENTER") {
      if (mode === "py") {
        sendPythonLine();
      } else if (state.line !== "") {
        state.lines.push(state.line, calculate(state.line));
        state.line = "";
      }
    } else if (state.line.length < COLS - 1) {
      state.line += key;
    }
  }

  function press(code) {
    var key = KEYS[code];
    if (key === undefined) {
      return false;
    }
    highlighted.push(key);
    if (key === "2ND") {
      second = !second;
    } else if (key === "ALPHA") {
      alpha = !alpha;
    } else {
      second = false;
      handle(key);
    }
    render();
    return true;
  }

  function startGraph() {
    mode = "graph";
    graphing = true;
    graphColumn = 0;
    every("graph", 20, function () {
      graphColumn = Math.min(W, graphColumn + Math.max(1, graphSpeed));
      if (graphColumn >= W) {
        graphing = false;
        stop("graph");
      }
      render();
    });
  }

  // ---- Python mode, through pythonComm ----

  function enterPython() {
    if (window.pythonComm.pythonStart() !== 0) {
      state.lines.push("PYTHON NOT READY");
      return;
    }
    mode = "py";
    pyText = "";
    state.line = "";
    window.pythonComm.pythonSend("06");
    every("py", 100, function () {
      if (window.pythonComm.pythonState() !== 2) {
        leavePython();
      } else {
        var hex = window.pythonComm.pythonGet(1024);
        if (hex) {
          pyText += fromHex(hex);
          executing = !/(>>>|\.\.\.) $/.test(pyText);
        }
      }
      render();
    });
  }

  function sendPythonLine() {
    pyText += state.line + "\n";
    executing = true;
    window.pythonComm.pythonSend(toHex(state.line) + "0d");
    state.line = "";
  }

  function leavePython() {
    stop("py");
    mode = "home";
    executing = false;
    window.pythonComm.pythonFinish(false);
  }

  // ---- data collection, through goioComm ----

  function enterDataCollection() {
    var goio = window.goioComm;
    if (goio.getCurrentSensor() === null) {
      state.lines.push("NO SENSOR");
      return;
    }
    mode = "dc";
    dcLines = [String(goio.getCurrentSensor())];
    // period of 500, low byte first, then start
    goio.sendCommandPacket("1bf4010000000000");
    goio.getCommandResponsePacket(50);
    goio.sendCommandPacket("1800000000000000");
    window.emulator.setHasDCStarted(true);
    every("dc", readSpeed, function () {
      var packet;
      while ((packet = goio.getMeasurementResponsePacket(0))) {
        dcLines.push(packet);
      }
      render();
    });
  }

  function leaveDataCollection() {
    stop("dc");
    mode = "home";
    window.goioComm.sendCommandPacket("1900000000000000");
    window.goioComm.getCommandResponsePacket(50);
    window.emulator.setHasDCStarted(false);
  }

  // ---- what EmulatorView asks ----

  return {
    switchTheme: function (name, hideDisplay) {
      theme = THEMES[name] ? name : "black";
      nodisplay = !!hideDisplay;
      document.getElementById("faceplate").style.background = THEMES[theme];
      document.getElementById("lcd").style.visibility = nodisplay ? "hidden" : "visible";
      initialized = true;
      render();
    },
    isInitialized: function () { return initialized; },
    keyPressed: function (code) { return press(code); },
    keyReleased: function (code) { return KEYS[code] !== undefined; },
    sendAndReleaseKeyJS: function (code, timeout) { return !graphing && !transfer && press(code); },
    sendOnKey: function () { return press(1); },
    clearHighlightedKey: function () {
      var wasHighlighted = highlighted.length > 0;
      highlighted = [];
      return wasHighlighted;
    },
    is2ndOn: function () { return second; },
    isAlphaOn: function () { return alpha; },
    isEmuGraphing: function () { return graphing; },
    isExecutingProgram: function () { return executing; },
    isEmuBusy: function () { return graphing || executing || transfer; },
    isEmuReadyForKey: function () { return !(graphing || executing || transfer); },
    getIsSafeToClose: function () { return !(executing || transfer || mode === "dc"); },
    getEmulatorSVGKeyPrefix: function () { return theme + "_key_"; },
    getCurrentState: function () {
      var json = JSON.stringify(state);
      return json + "#" + checksum(json);
    },
    setStateFile: function (data) {
      var restored = parseState(data);
      if (restored === null) {
        return false;
      }
      state = restored;
      mode = "home";
      render();
      return true;
    },
    restoreDefaultState: function () {
      state = defaultState();
      mode = "home";
      render();
      return 1;
    },
    verifyChecksumAndGetMetaInfo: function (data) {
      var checked = parseState(data);
      return checked === null ? "" : checked.os;
    },
    getCurrentMetadata: function () { return state.os; },
    setMetadataInfo: function (osVersion) { state.os = String(osVersion); },
    getFactoryDefaultOSVersion: function () { return FACTORY_OS_VERSION; },
    setV3GraphSpeed: function (speed) { graphSpeed = speed; },
    getV3GraphSpeed: function () { return String(graphSpeed); },
    setEasyDataReadSpeed: function (speed) { readSpeed = speed > 0 ? speed : 100; },
    // The answer of a command is its result, as the home screen computes it, in character codes.
    ta_sendCommand: function (command, length) {
      var answer = calculate(String(command)).substr(0, length), codes = [];
      for (var k = 0; k < answer.length; k++) {
        codes.push(answer.charCodeAt(k));
      }
      render();
      return codes.join(",");
    },
    getMultiviewItems: function (onDemandRefresh) { return lastFrame || ""; },
    debugCommand: function (text) {
      try {
        return String((0, eval)(text));
      } catch (e) {
        return String(e);
      }
    },
    // The link answers each chunk it reads by writing it back.
    commStart: function () {
      var link = window.linkStream;
      if (!link) {
        return -1;
      }
      link.openIOStream();
      every("link", 20, function () {
        var chunk = link.readIOStream();
        if (chunk) {
          link.writeIOStream(chunk);
        }
      });
      return 1;
    },
    commEnd: function () {
      stop("link");
      transfer = false;
      if (window.linkStream) {
        window.linkStream.closeIOStream();
      }
      return 1;
    },
    commTrnsStart: function () {
      transfer = true;
      return true;
    },
    commTrnsEnd: function () {
      transfer = false;
      return true;
    },
    shutDown: function () {
      if (mode === "py") {
        leavePython();
      } else if (mode === "dc") {
        leaveDataCollection();
      }
      this.commEnd();
      Object.keys(timers).forEach(stop);
      initialized = false;
      return true;
    },
    screenText: function () { return screenRows().join("\n"); }
  };
})();
