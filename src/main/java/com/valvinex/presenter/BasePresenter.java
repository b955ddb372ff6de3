/*
 * Presenters implement start, which begins their initial work, such as loading data.
 */
package com.valvinex.presenter;

public interface BasePresenter {
    void start();
}
