/*
 * Declares PackageInfo as a class with no fields or methods.
 */
package com.telnonor.client.album;

public class PackageInfo {
}
