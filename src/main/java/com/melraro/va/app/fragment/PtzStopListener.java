/*
 * Callback through which the drag layout ends a turn on release.
 */
package com.melraro.va.app.fragment;

interface PtzStopListener {
    boolean stopTurn();
}
