/*
 * Declares no fields, so it only types the tracking-toggle reply.
 */
package com.veltalia.stataclockapp.model;

public class ToggleTrackingResponse {
}
