/*
 * Declares no fields, so an instance carries no data and only gives the delete-invite reply a
 * type.
 */
package com.veltalia.stataclockapp.model;

public class DeleteInviteResponse {
}
