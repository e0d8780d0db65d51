package com.gx.wsclient.pcdviewer

import com.gx.wsclient.pcdviewer.parser.PlyParser
import com.gx.wsclient.pcdviewer.parser.PointCloud
import java.io.InputStream

/**
 * Wraps the parser as a plain (InputStream) -> PointCloud? function so it can be used in place of
 * the other formats.
 */
class PlyParseFunction(private val parser: PlyParser) : (InputStream) -> PointCloud? {
    override fun invoke(p1: InputStream): PointCloud? = parser.parse(p1)
}
