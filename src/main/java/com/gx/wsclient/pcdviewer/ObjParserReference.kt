/*
 * Adapts an ObjParser to an (InputStream) -> PointCloud? function type by forwarding each stream
 * to its parse method.
 */
package com.gx.wsclient.pcdviewer

import com.gx.wsclient.pcdviewer.parser.ObjParser
import com.gx.wsclient.pcdviewer.parser.PointCloud
import java.io.InputStream

class ObjParserReference(private val parser: ObjParser) : (InputStream) -> PointCloud? {
    override fun invoke(p1: InputStream): PointCloud? {
        return parser.parse(p1)
    }
}
