/*
 * Two constants choosing between the usual and the experimental UI.
 */
package com.branovia.model.shared;

public enum UIStrategyType {
    USUAL_UI,
    EXPERIMENTAL_UI
}
