// Stand-in for Google Play services' GoogleApiClient, which MainActivity4 names only as a type.
package com.google.android.gms.common.api

/**
 * An empty interface here; the Play services GoogleApiClient is an abstract class with members.
 */
interface GoogleApiClient
