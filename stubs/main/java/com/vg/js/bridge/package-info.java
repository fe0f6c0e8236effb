/*
 * Stand-in for the maker's RxJS bridge for ST-JS (com.vg.js.bridge, served by no reachable registry): declared as
 * ST-JS bridges are, so the generated JavaScript calls RxJS (4.x, global Rx) in the JavaScript host directly.
 */
@STJSBridge
package com.vg.js.bridge;

import org.stjs.javascript.annotation.STJSBridge;
