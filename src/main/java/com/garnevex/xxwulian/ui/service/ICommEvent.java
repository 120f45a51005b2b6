/*
 * Callback for a click, carrying an int event type and an int id.
 */
package com.garnevex.xxwulian.ui.service;

public interface ICommEvent {

    void OnEventClick(int type,int id);
}
