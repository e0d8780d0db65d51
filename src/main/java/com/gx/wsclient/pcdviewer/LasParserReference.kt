/*
 * Lets a LasParser be passed around as a plain Kotlin function value. Calling it forwards the
 * stream to parse and returns the result unchanged, null included.
 */
package com.gx.wsclient.pcdviewer

import com.gx.wsclient.pcdviewer.parser.LasParser
import com.gx.wsclient.pcdviewer.parser.PointCloud
import java.io.InputStream

/**
 * Adapts LasParser.parse to a stream-to-cloud function; null means the LAS data could not be
 * parsed.
 */
internal class LasParserReference(private val parser: LasParser) : Function1<InputStream, PointCloud?> {
    override fun invoke(p1: InputStream): PointCloud? {
        return parser.parse(p1)
    }
}
