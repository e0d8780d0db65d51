/*
 * The connection stages the pages show through connStateText.
 */
package com.gx.wsclient

enum class ConnState { DISCONNECTED, CONNECTING, CONNECTED, LOGGED_IN, RECONNECTING }
