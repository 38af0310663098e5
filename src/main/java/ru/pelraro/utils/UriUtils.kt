package ru.pelraro.utils

import android.net.Uri

/**
 * The URI with the query parameters of another merged into its own: a parameter of the other
 * replaces one of the same name.
 */
fun mergeQueryParameters(uri: Uri, other: Uri): Uri {
    val builder = uri.buildUpon().clearQuery()
    for (name in uri.queryParameterNames) {
        if (other.getQueryParameter(name) == null) {
            uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
    }
    for (name in other.queryParameterNames) {
        other.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
    }
    return builder.build()
}
