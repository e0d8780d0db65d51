package com.gx.wsclient.pcdviewer

import com.gx.wsclient.pcdviewer.parser.PcdParser
import com.gx.wsclient.pcdviewer.parser.PointCloud
import java.io.InputStream

/**
 * Wraps the parser as a plain (InputStream) -> PointCloud? function so it can be used in place of
 * the other formats.
 */
class PcdParseFunction(private val parser: PcdParser) : (InputStream) -> PointCloud? {
    override fun invoke(p1: InputStream): PointCloud? = parser.parse(p1)
}
