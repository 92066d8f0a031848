package com.branovia.vmanage.server.shared.validator;

/**
 * Checks a comma separated list of positive whole numbers, such as "10, 30, 60". Spaces around
 * the numbers are allowed; an empty list is valid.
 */
public class PositiveIntListValidator {

    public PositiveIntListValidator() {
    }

    public boolean validate(String value) {
        if (value == null) {
            return false;
        }
        if (value.trim().isEmpty()) {
            return true;
        }
        for (String item : value.split(",")) {
            String number = item.trim();
            if (number.isEmpty()) {
                return false;
            }
            try {
                if (Integer.parseInt(number) <= 0) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
