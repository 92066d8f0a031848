/*
 * Plain enum of seven colour constants, with no fields or methods.
 */
package com.branovia.model.shared;

public enum TagColor {
    GRAY,
    RED,
    GREEN,
    BLUE,
    PURPLE,
    ORANGE,
    YELLOW
}
