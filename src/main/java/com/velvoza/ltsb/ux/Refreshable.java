/*
 * Declares a single-method contract for objects that can be asked to refresh.
 */
package com.velvoza.ltsb.ux;

interface Refreshable {

    void refresh();
}
