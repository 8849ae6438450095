package com.calralia.osgi.data

/**
 * One clause of a manifest header: Require-Bundle, Fragment-Host or Import-Package.
 */
data class RequiredBundle(val packageName: String, val isOptional: Boolean)
