package com.valtavo.app.Utility;

/**
 * Held by MainActivity as a field only.
 */
public class ConnectView {
}
