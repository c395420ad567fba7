package com.veltalia.stataclockapp.model;

/**
 * Has no fields, so Gson ignores whatever the reply contains.
 */
public class InviteUserResponse {
}
