/*
 * Does the same forwarding for PcdParser, so code that takes this function type can use either
 * parser.
 */
package com.gx.wsclient.pcdviewer

import com.gx.wsclient.pcdviewer.parser.PcdParser
import com.gx.wsclient.pcdviewer.parser.PointCloud
import java.io.InputStream

/**
 * Adapts PcdParser.parse to the same stream-to-cloud function type as the LAS adapter.
 */
internal class PcdParserReference(private val parser: PcdParser) : Function1<InputStream, PointCloud?> {
    override fun invoke(p1: InputStream): PointCloud? {
        return parser.parse(p1)
    }
}
