// Plain stand-in for the Baidu map SDK: own code written from this app's callers, not the maker's.
package com.baidu.mapapi.map;

/**
 * Something drawn on a {@link MapView}; kept in {@link MapView#getOverlays()}.
 */
public class Overlay {
}
