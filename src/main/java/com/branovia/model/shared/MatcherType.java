/*
 * Ways to match a value, with lowercase constant names: equals, substring and ip.
 */
package com.branovia.model.shared;

public enum MatcherType {
    equals,
    substring,
    ip
}
