package com.branovia.utils.parsing.csv;

/**
 * The CSV parser bean. Nothing in this program calls it yet.
 */
public class CsvParser {
}
