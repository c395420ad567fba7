package com.veltalia.stataclockapp.model;

/**
 * Holds nothing, so any body content is dropped on parsing.
 */
public class LinkAccountResponse {
}
