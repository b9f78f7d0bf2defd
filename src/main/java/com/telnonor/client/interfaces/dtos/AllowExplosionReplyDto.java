/*
 * Declares no fields or methods, so an instance carries nothing beyond its type.
 */
package com.telnonor.client.interfaces.dtos;

public class AllowExplosionReplyDto {
}
