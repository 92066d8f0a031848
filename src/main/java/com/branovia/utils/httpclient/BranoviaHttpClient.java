package com.branovia.utils.httpclient;

/**
 * The HTTP client that integrations get as a prototype bean. Nothing in this program calls it yet.
 */
public class BranoviaHttpClient {
}
