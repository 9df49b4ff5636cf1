/*
 * Reads SVG XML with a pull parser into a tree of groups and shapes, with each shape's android
 * Path built at parse time from its path data or geometry attributes. Drawing later walks that
 * tree depth-first and resolves inherited presentation properties by following parent links. The
 * tree is fixed once parsing ends, so repeated path extraction gives the same output. PathParser
 * keeps the pen position, subpath start, last control point and last command across the commands
 * of one data string, and each parsePath call uses a fresh instance.
 */
package com.jalvetec.androidsvg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.io.StringReader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A parsed SVG document: its element tree (svg, g, path, rect, circle, ellipse, line, polyline,
 * polygon with their presentation attributes and inline style) and the document's size and view box.
 * [parserToPath] turns the shapes into [SVGPath]s (android Paths with stroke / fill paints) in the
 * shapes' own coordinates: each shape's own transform applies, group transforms do not (callers
 * combine those from [rootElement]).
 */
class SVG private constructor(val rootElement: Svg) {

    /**
     * Common node state: attributes holds every attribute of the element, including the
     * declarations split out of its style attribute, with namespace prefixes removed.
     */
    open class SvgObject {
        var id: String? = null
        /**
         * Null only for the root; every other attached node points at the enclosing group.
         */
        var parent: Group? = null
        val attributes = HashMap<String, String>()
        /**
         * Parsed from the element's transform attribute; null when there is none.
         */
        var transform: Matrix? = null
    }

    /**
     * Children are kept in document order, which is the order collect emits shapes.
     */
    open class Group : SvgObject() {
        val children = ArrayList<SvgObject>()
    }

    /**
     * Only the first svg element becomes this class; width and height stay 0 when the attribute is
     * missing, a percentage or unreadable.
     */
    class Svg : Group() {
        var width: Float = 0f
        var height: Float = 0f
        /** minX, minY, width, height stored as left, top, right, bottom. */
        var viewBox: RectF? = null
    }

    /** A drawable shape; [path] is its outline in its own coordinates. */
    class Shape(val tag: String, val path: Path) : SvgObject()

    /** View box as (minX, minY, width, height) in (left, top, right, bottom); null when the document has none. */
    val documentViewBox: RectF? get() = rootElement.viewBox?.let { RectF(it) }

    /**
     * Falls back to the view box width, which is stored in right; for example, viewBox "0 0 24 24"
     * without a width attribute gives 24.
     */
    val documentWidth: Float
        get() = if (rootElement.width > 0) rootElement.width else rootElement.viewBox?.right ?: 0f

    /**
     * Same fallback as documentWidth, using the view box height stored in bottom.
     */
    val documentHeight: Float
        get() = if (rootElement.height > 0) rootElement.height else rootElement.viewBox?.bottom ?: 0f

    /** Adds one [SVGPath] per visible shape, in document order. */
    fun parserToPath(canvas: Canvas, out: MutableList<SVGPath>) {
        collect(rootElement, canvas, out)
    }

    /**
     * Depth-first walk in child order; a group with display none stops its whole subtree.
     */
    private fun collect(group: Group, canvas: Canvas, out: MutableList<SVGPath>) {
        for (child in group.children) {
            when (child) {
                is Group -> if (style(child, "display") != "none") collect(child, canvas, out)
                is Shape -> toSvgPath(child)?.let { out.add(it) }
            }
        }
    }

    /**
     * Builds the paints for one shape; returns null for a hidden shape, so it adds nothing to the
     * output.
     */
    private fun toSvgPath(shape: Shape): SVGPath? {
        // visibility is inherited through style, while display is checked on the shape alone;
        // hidden groups were already skipped in collect.
        if (style(shape, "display") == "none" || style(shape, "visibility") == "hidden") return null
        // Works on a copy, so the transform and fill type set below never alter the stored shape
        // path.
        val path = Path(shape.path)
        shape.transform?.let { path.transform(it) }
        // Multiplies the opacity attributes of the shape and each ancestor, because style stops at
        // the first node for opacity; 0.5 on a group and 0.5 on its shape give 0.25, and
        // unreadable values count as 1.
        var opacity = 1f
        var node: SvgObject? = shape
        while (node != null) {
            opacity *= node.attributes["opacity"]?.toFloatOrNull() ?: 1f
            node = node.parent
        }
        // Black is used only when no node in the chain sets fill; none, url(...) and unknown
        // values give a null paint, so the shape has no fill.
        val fillSpec = style(shape, "fill") ?: "#000000"
        val fillColor = parseColor(fillSpec, style(shape, "color"))
        val fillPaint = fillColor?.let {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = it
                // The colour's own alpha is scaled by fill-opacity, for example 255 × 0.5 gives
                // 127; the accumulated element opacity is not folded in here and travels
                // separately in SVGPath.opacity.
                alpha = (Color.alpha(it) * (style(shape, "fill-opacity")?.toFloatOrNull() ?: 1f)).toInt().coerceIn(0, 255)
            }
        }
        // Otherwise the copied path keeps the fill type it already had.
        if (style(shape, "fill-rule") == "evenodd") path.fillType = Path.FillType.EVEN_ODD
        // With no stroke in the chain the value is none, so no stroke paint is created.
        val strokeColor = parseColor(style(shape, "stroke") ?: "none", style(shape, "color"))
        val strokePaint = strokeColor?.let {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = it
                alpha = (Color.alpha(it) * (style(shape, "stroke-opacity")?.toFloatOrNull() ?: 1f)).toInt().coerceIn(0, 255)
                // A missing, percentage or unreadable width gives 1.
                strokeWidth = parseLength(style(shape, "stroke-width")) ?: 1f
                strokeCap = when (style(shape, "stroke-linecap")) {
                    "round" -> Paint.Cap.ROUND
                    "square" -> Paint.Cap.SQUARE
                    else -> Paint.Cap.BUTT
                }
                strokeJoin = when (style(shape, "stroke-linejoin")) {
                    "round" -> Paint.Join.ROUND
                    "bevel" -> Paint.Join.BEVEL
                    else -> Paint.Join.MITER
                }
                // Applied only when it parses; otherwise the Paint keeps its own miter limit.
                style(shape, "stroke-miterlimit")?.toFloatOrNull()?.let { limit -> strokeMiter = limit }
            }
        }
        // A shape without an id gets an empty string.
        return SVGPath(path, strokePaint, fillPaint, shape.id ?: "", opacity)
    }

    /** A presentation property of the object or the nearest ancestor that sets it. */
    private fun style(obj: SvgObject, name: String): String? {
        // Returns the first value found from the object up to the root, trimmed, so a group's fill
        // reaches shapes that set none.
        var node: SvgObject? = obj
        while (node != null) {
            node.attributes[name]?.let { return it.trim() }
            // For these two properties only the object's own value counts.
            if (name == "display" || name == "opacity") return null // not inherited
            node = node.parent
        }
        return null
    }

    companion object {

        @JvmStatic
        fun getFromString(svg: String): SVG = parse { it.setInput(StringReader(svg)) }

        @JvmStatic
        fun getFromInputStream(input: InputStream): SVG = parse { it.setInput(input, null) }

        /**
         * The raw resource stream is closed by use after parsing, even when parsing throws.
         */
        @JvmStatic
        fun getFromResource(context: Context, resourceId: Int): SVG =
            context.resources.openRawResource(resourceId).use { getFromInputStream(it) }

        /** Parses SVG path data ("M10 10 L20 20 ..."): every command, absolute and relative, arcs included. */
        @JvmStatic
        fun parsePath(data: String): Path = PathParser(data).parse()

        /**
         * The stack holds one entry per open element: the Group, or null for anything else. Each
         * END_TAG therefore pops exactly one entry. An element whose enclosing entry is null has
         * no parent and is not attached, which includes elements that appear before the root svg.
         */
        private fun parse(setInput: (XmlPullParser) -> Unit): SVG {
            val parser = Xml.newPullParser()
            // With namespaces off, names arrive with their prefixes, such as "xlink:href", and
            // substringAfter strips them; a name without a colon is kept whole.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(parser)
            var root: Svg? = null
            val stack = ArrayList<Group?>()
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val tag = parser.name.substringAfter(':')
                        val attrs = HashMap<String, String>()
                        for (i in 0 until parser.attributeCount) {
                            attrs[parser.getAttributeName(i).substringAfter(':')] = parser.getAttributeValue(i)
                        }
                        // Inline style declarations are split on ';' and each one is split at its
                        // first ':'; they overwrite attributes of the same name, so fill="red"
                        // style="fill:blue" gives blue. A declaration without a colon, or with
                        // nothing before it, is skipped.
                        attrs.remove("style")?.split(';')?.forEach { decl ->
                            val idx = decl.indexOf(':')
                            if (idx > 0) attrs[decl.substring(0, idx).trim()] = decl.substring(idx + 1).trim()
                        }
                        val parent = stack.lastOrNull()
                        val obj: SvgObject? = when {
                            // The viewBox is kept only when it holds exactly four numbers.
                            tag == "svg" && root == null -> Svg().also { s ->
                                root = s
                                s.viewBox = attrs["viewBox"]?.let { vb ->
                                    val n = numbers(vb)
                                    if (n.size == 4) RectF(n[0], n[1], n[2], n[3]) else null
                                }
                                s.width = parseLength(attrs["width"]) ?: 0f
                                s.height = parseLength(attrs["height"]) ?: 0f
                            }
                            // Nested svg and a elements become plain groups, so their own size and
                            // view box are ignored.
                            tag == "g" || tag == "svg" || tag == "a" -> Group()
                            else -> shapePath(tag, attrs)?.let { Shape(tag, it) }
                        }
                        // Attaches the object only under an open group, or as the root itself.
                        if (obj != null && (parent != null || obj === root)) {
                            obj.id = attrs["id"]
                            obj.attributes.putAll(attrs)
                            obj.transform = attrs["transform"]?.let { parseTransform(it) }
                            obj.parent = parent
                            parent?.children?.add(obj)
                        }
                        // Content of anything but a group (defs, clipPath, shapes, text ...) is not drawn.
                        stack.add(obj as? Group)
                    }
                    // The guard keeps a stray end tag from popping an empty stack.
                    XmlPullParser.END_TAG -> if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
                }
                // Text, comments and other events are stepped over without effect.
                event = parser.next()
            }
            // A document without an svg element is rejected.
            return SVG(root ?: throw IllegalArgumentException("No <svg> element"))
        }

        /**
         * Missing geometry attributes read as 0 through f; a null result means the element gets no
         * node at all.
         */
        private fun shapePath(tag: String, a: Map<String, String>): Path? {
            fun f(name: String) = parseLength(a[name]) ?: 0f
            return when (tag) {
                "path" -> a["d"]?.let { parsePath(it) }
                "rect" -> Path().apply {
                    val w = f("width")
                    val h = f("height")
                    // Each radius falls back to the other, so rx="5" alone rounds both axes by 5.
                    var rx = parseLength(a["rx"])
                    var ry = parseLength(a["ry"])
                    if (rx == null) rx = ry
                    if (ry == null) ry = rx
                    val r = RectF(f("x"), f("y"), f("x") + w, f("y") + h)
                    if ((rx ?: 0f) > 0f) {
                        addRoundRect(r, minOf(rx!!, w / 2), minOf(ry!!, h / 2), Path.Direction.CW)
                    } else {
                        addRect(r, Path.Direction.CW)
                    }
                }
                "circle" -> Path().apply { addCircle(f("cx"), f("cy"), f("r"), Path.Direction.CW) }
                "ellipse" -> Path().apply {
                    addOval(RectF(f("cx") - f("rx"), f("cy") - f("ry"), f("cx") + f("rx"), f("cy") + f("ry")), Path.Direction.CW)
                }
                "line" -> Path().apply {
                    moveTo(f("x1"), f("y1"))
                    lineTo(f("x2"), f("y2"))
                }
                "polyline", "polygon" -> {
                    // The points are read as a flat list of numbers taken in pairs; an odd
                    // trailing number is ignored, and fewer than two numbers drop the element.
                    val n = numbers(a["points"] ?: "")
                    if (n.size < 2) null else Path().apply {
                        moveTo(n[0], n[1])
                        var i = 2
                        while (i + 1 < n.size) {
                            lineTo(n[i], n[i + 1])
                            i += 2
                        }
                        // A polygon is closed back to its first point, while a polyline stays
                        // open.
                        if (tag == "polygon") close()
                    }
                }
                else -> null
            }
        }

        /** Number of a length ("12", "12px", "1.5e2"); units other than px count as user units, % is unsupported. */
        internal fun parseLength(value: String?): Float? {
            // Reads the leading number and ignores any suffix: "12px" gives 12, "1.5e2" gives 150,
            // and "px" gives null.
            if (value == null) return null
            val v = value.trim()
            if (v.endsWith("%")) return null
            val m = Regex("^[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").find(v) ?: return null
            return m.value.toFloatOrNull()
        }

        /**
         * Finds every number in the string regardless of separators: "10-5" gives 10 and -5, and
         * "1.5.5" gives 1.5 and 0.5.
         */
        internal fun numbers(s: String): List<Float> =
            Regex("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").findAll(s).map { it.value.toFloat() }.toList()

        /** An SVG transform list ("translate(10,20) rotate(45) ...") as one android Matrix. */
        @JvmStatic
        fun parseTransform(value: String): Matrix {
            // The functions are composed into one matrix; for example, "translate(10,0) scale(2)"
            // maps the point (1,0) to (2,0) and then to (12,0).
            val result = Matrix()
            // Text outside the recognised function calls is ignored.
            Regex("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)").findAll(value).forEach { m ->
                val n = numbers(m.groupValues[2])
                val t = Matrix()
                // matrix(a b c d e f) is laid out row-major as [a c e; b d f; 0 0 1], and fewer
                // than six numbers leave the identity. A single scale value scales both axes.
                // rotate with three numbers turns about (cx, cy). Skews use the tangent of the
                // angle in degrees.
                when (m.groupValues[1]) {
                    "matrix" -> if (n.size == 6) t.setValues(floatArrayOf(n[0], n[2], n[4], n[1], n[3], n[5], 0f, 0f, 1f))
                    "translate" -> t.setTranslate(n.getOrElse(0) { 0f }, n.getOrElse(1) { 0f })
                    "scale" -> t.setScale(n.getOrElse(0) { 1f }, n.getOrElse(1) { n.getOrElse(0) { 1f } })
                    "rotate" -> if (n.size >= 3) t.setRotate(n[0], n[1], n[2]) else t.setRotate(n.getOrElse(0) { 0f })
                    "skewX" -> t.setSkew(tan(Math.toRadians(n.getOrElse(0) { 0f }.toDouble())).toFloat(), 0f)
                    "skewY" -> t.setSkew(0f, tan(Math.toRadians(n.getOrElse(0) { 0f }.toDouble())).toFloat())
                }
                // Later transforms in the list apply first to the shape's points.
                result.preConcat(t)
            }
            return result
        }

        /** Colour of a fill / stroke value, or null for "none" and anything not understood. */
        internal fun parseColor(value: String, currentColor: String?): Int? {
            // The value is trimmed and lowercased first, so "#FFF", "Red" and "currentColor" all
            // match.
            val v = value.trim().lowercase()
            if (v == "none" || v.isEmpty() || v.startsWith("url(")) return null
            // currentColor resolves the color property one level deep; when that property is unset
            // or unreadable, the result is black.
            if (v == "currentcolor") return currentColor?.let { parseColor(it, null) } ?: Color.BLACK
            if (v.startsWith("#")) {
                val hex = v.substring(1)
                return when (hex.length) {
                    // Each of the three digits is multiplied by 17, so "#f80" gives 255, 136, 0.
                    3 -> Color.rgb(
                        hex[0].digitToInt(16) * 17, hex[1].digitToInt(16) * 17, hex[2].digitToInt(16) * 17
                    )
                    // Six digits always give an opaque colour.
                    6 -> (0xff000000.toInt() or hex.toInt(16))
                    // Eight digits are read as RRGGBBAA, and the last pair moves into alpha;
                    // "#ff000080" is red at alpha 128.
                    8 -> hex.substring(6, 8).toInt(16) shl 24 or hex.substring(0, 6).toInt(16)
                    else -> null
                }
            }
            if (v.startsWith("rgb")) {
                // Takes the comma-separated parts between the parentheses of rgb(...) or
                // rgba(...).
                val parts = v.substringAfter('(').substringBefore(')').split(',').map { it.trim() }
                if (parts.size < 3) return null
                // A percentage channel is multiplied by 2.55 and truncated, so "50%" gives 127;
                // plain numbers are truncated.
                fun c(p: String) = if (p.endsWith("%")) p.dropLast(1).toFloatOrNull()?.let { (it * 2.55f).toInt() } else p.toFloatOrNull()?.toInt()
                // The fourth part is alpha as a fraction or a percentage, so 0.5 and "50%" both
                // give 127; any unreadable part makes the whole colour null.
                val alpha = if (parts.size > 3) {
                    val a = if (parts[3].endsWith("%")) parts[3].dropLast(1).toFloatOrNull()?.div(100f) else parts[3].toFloatOrNull()
                    ((a ?: return null) * 255).toInt()
                } else 255
                return Color.argb(alpha, c(parts[0]) ?: return null, c(parts[1]) ?: return null, c(parts[2]) ?: return null)
            }
            // Unknown names give null, which means no paint.
            return NAMED_COLORS[v]
        }

        /**
         * "transparent" has alpha 0, which yields a paint that SVGPath.isTransparent counts as
         * invisible.
         */
        private val NAMED_COLORS = mapOf(
            "black" to Color.BLACK, "white" to Color.WHITE, "red" to Color.rgb(255, 0, 0),
            "green" to Color.rgb(0, 128, 0), "blue" to Color.rgb(0, 0, 255), "yellow" to Color.rgb(255, 255, 0),
            "gray" to Color.rgb(128, 128, 128), "grey" to Color.rgb(128, 128, 128), "orange" to Color.rgb(255, 165, 0),
            "purple" to Color.rgb(128, 0, 128), "pink" to Color.rgb(255, 192, 203), "transparent" to Color.TRANSPARENT,
            "silver" to Color.rgb(192, 192, 192), "navy" to Color.rgb(0, 0, 128), "lime" to Color.rgb(0, 255, 0),
            "cyan" to Color.rgb(0, 255, 255), "aqua" to Color.rgb(0, 255, 255), "magenta" to Color.rgb(255, 0, 255),
            "fuchsia" to Color.rgb(255, 0, 255), "brown" to Color.rgb(165, 42, 42), "maroon" to Color.rgb(128, 0, 0),
            "olive" to Color.rgb(128, 128, 0), "teal" to Color.rgb(0, 128, 128)
        )
    }

    /** Reader of SVG path data. */
    private class PathParser(private val s: String) {
        private var pos = 0
        private val path = Path()
        /**
         * Current pen position, updated by every command.
         */
        private var cx = 0f
        private var cy = 0f
        /**
         * Start of the current subpath, where Z returns the pen.
         */
        private var startX = 0f
        private var startY = 0f
        /**
         * Last cubic or quadratic control point, reflected by a following S or T.
         */
        private var lastCtrlX = 0f
        private var lastCtrlY = 0f
        /**
         * Previous command letter, which decides whether S and T reflect.
         */
        private var lastCmd = ' '

        /**
         * A number where a letter is expected repeats the current command, so "M0 0 10 10 20 0"
         * gives one moveTo and two lineTo calls. 'e' and 'E' are never taken as commands because
         * they are the exponent letter of numbers.
         */
        fun parse(): Path {
            var cmd = ' '
            while (true) {
                skipSeparators()
                if (pos >= s.length) break
                val ch = s[pos]
                if (ch.isLetter() && ch != 'e' && ch != 'E') {
                    cmd = ch
                    pos++
                } else if (cmd == ' ') {
                    throw IllegalArgumentException("Path data must start with a command: $s")
                }
                // A moveTo followed by more coordinates continues as lineTo.
                execute(cmd)
                if (cmd == 'M') cmd = 'L' else if (cmd == 'm') cmd = 'l'
                // After Z, a bare number with no command letter is rejected by the check above.
                if (cmd == 'z' || cmd == 'Z') cmd = ' '
            }
            return path
        }

        /**
         * ox and oy are captured before any number is read, so every point of a relative command
         * is offset from the same start point; "l5 5" from (10,10) ends at (15,15).
         */
        private fun execute(cmd: Char) {
            val rel = cmd.isLowerCase()
            val ox = if (rel) cx else 0f
            val oy = if (rel) cy else 0f
            when (cmd.uppercaseChar()) {
                'M' -> {
                    cx = ox + num(); cy = oy + num()
                    path.moveTo(cx, cy)
                    startX = cx; startY = cy
                }
                'L' -> {
                    cx = ox + num(); cy = oy + num()
                    path.lineTo(cx, cy)
                }
                'H' -> {
                    cx = ox + num()
                    path.lineTo(cx, cy)
                }
                'V' -> {
                    cy = oy + num()
                    path.lineTo(cx, cy)
                }
                'C' -> {
                    val x1 = ox + num(); val y1 = oy + num()
                    val x2 = ox + num(); val y2 = oy + num()
                    cx = ox + num(); cy = oy + num()
                    path.cubicTo(x1, y1, x2, y2, cx, cy)
                    lastCtrlX = x2; lastCtrlY = y2
                }
                'S' -> {
                    // The first control point mirrors the previous one through the current point
                    // only after C or S; a previous control at (8,2) with the pen at (10,0) gives
                    // (12,-2). Otherwise it equals the current point.
                    val reflect = lastCmd.uppercaseChar() == 'C' || lastCmd.uppercaseChar() == 'S'
                    val x1 = if (reflect) 2 * cx - lastCtrlX else cx
                    val y1 = if (reflect) 2 * cy - lastCtrlY else cy
                    val x2 = ox + num(); val y2 = oy + num()
                    cx = ox + num(); cy = oy + num()
                    path.cubicTo(x1, y1, x2, y2, cx, cy)
                    lastCtrlX = x2; lastCtrlY = y2
                }
                'Q' -> {
                    val x1 = ox + num(); val y1 = oy + num()
                    cx = ox + num(); cy = oy + num()
                    path.quadTo(x1, y1, cx, cy)
                    lastCtrlX = x1; lastCtrlY = y1
                }
                'T' -> {
                    // The reflected control is stored as the last control, so a chain of T
                    // commands keeps reflecting.
                    val reflect = lastCmd.uppercaseChar() == 'Q' || lastCmd.uppercaseChar() == 'T'
                    val x1 = if (reflect) 2 * cx - lastCtrlX else cx
                    val y1 = if (reflect) 2 * cy - lastCtrlY else cy
                    cx = ox + num(); cy = oy + num()
                    path.quadTo(x1, y1, cx, cy)
                    lastCtrlX = x1; lastCtrlY = y1
                }
                'A' -> {
                    // Radii and rotation are never offset; only the endpoint is relative.
                    val rx = num(); val ry = num(); val angle = num()
                    // Flags are single characters, so "a5 5 0 1110 10" reads large 1, sweep 1 and
                    // end point (10,10).
                    val large = flag(); val sweep = flag()
                    val x = ox + num(); val y = oy + num()
                    arcTo(cx, cy, x, y, rx, ry, angle, large, sweep)
                    cx = x; cy = y
                }
                'Z' -> {
                    path.close()
                    // Moves the pen back to the subpath start, so later relative commands measure
                    // from there.
                    cx = startX; cy = startY
                }
                else -> throw IllegalArgumentException("Unknown path command '$cmd'")
            }
            lastCmd = cmd
        }

        private fun skipSeparators() {
            while (pos < s.length && (s[pos].isWhitespace() || s[pos] == ',')) pos++
        }

        /**
         * Any character other than '1' reads as false.
         */
        private fun flag(): Boolean {
            skipSeparators()
            val c = s[pos++]
            return c == '1'
        }

        /**
         * Scans an optional sign, digits, at most one dot and an optional exponent with its own
         * sign, stopping at a second dot or a new sign; "0.5.5" reads 0.5 and then .5.
         */
        private fun num(): Float {
            skipSeparators()
            val start = pos
            if (pos < s.length && (s[pos] == '-' || s[pos] == '+')) pos++
            var dot = false
            while (pos < s.length) {
                val c = s[pos]
                if (c.isDigit()) {
                    pos++
                } else if (c == '.' && !dot) {
                    dot = true; pos++
                } else if ((c == 'e' || c == 'E') && pos + 1 < s.length) {
                    pos++
                    if (s[pos] == '-' || s[pos] == '+') pos++
                } else break
            }
            // Raised when no number starts at the current position, for example at a letter.
            if (start == pos) throw IllegalArgumentException("Number expected at $pos in path data")
            return s.substring(start, pos).toFloat()
        }

        /** Endpoint-parameterised elliptical arc (SVG 1.1 F.6) drawn as cubic Béziers. */
        private fun arcTo(
            x0: Float, y0: Float, x: Float, y: Float, rxIn: Float, ryIn: Float,
            angleDeg: Float, largeArc: Boolean, sweep: Boolean
        ) {
            // An arc whose endpoints coincide draws nothing.
            if (x0 == x && y0 == y) return
            var rx = abs(rxIn.toDouble())
            var ry = abs(ryIn.toDouble())
            // A zero radius turns the arc into a straight line.
            if (rx == 0.0 || ry == 0.0) {
                path.lineTo(x, y)
                return
            }
            val phi = Math.toRadians(angleDeg.toDouble())
            val cosPhi = cos(phi)
            val sinPhi = sin(phi)
            // The half-chord vector is rotated into the ellipse's axis frame, giving (x1', y1').
            val dx2 = (x0 - x) / 2.0
            val dy2 = (y0 - y) / 2.0
            val x1p = cosPhi * dx2 + sinPhi * dy2
            val y1p = -sinPhi * dx2 + cosPhi * dy2
            // lambda above 1 means the radii cannot reach the endpoint, so both are scaled by its
            // square root; rx = ry = 1 with endpoints 4 apart horizontally gives lambda 4 and
            // radius 2, which is a half circle.
            val lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
            if (lambda > 1) {
                rx *= sqrt(lambda); ry *= sqrt(lambda)
            }
            val num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p
            val den = rx * rx * y1p * y1p + ry * ry * x1p * x1p
            // Clamping at 0 absorbs small negative rounding after that scaling.
            var coef = sqrt(maxOf(0.0, num / den))
            // The sign picks which of the two possible centres is used.
            if (largeArc == sweep) coef = -coef
            val cxp = coef * rx * y1p / ry
            val cyp = -coef * ry * x1p / rx
            val centerX = cosPhi * cxp - sinPhi * cyp + (x0 + x) / 2.0
            val centerY = sinPhi * cxp + cosPhi * cyp + (y0 + y) / 2.0
            // Angles are measured on the unit circle after dividing by the radii.
            val theta1 = atan2((y1p - cyp) / ry, (x1p - cxp) / rx)
            var dTheta = atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - theta1
            // Forces the sweep direction: positive when the sweep flag is set and negative
            // otherwise, so -π/2 with sweep becomes 3π/2.
            if (sweep && dTheta < 0) dTheta += 2 * PI
            if (!sweep && dTheta > 0) dTheta -= 2 * PI
            // Splits the arc into pieces of at most 90°; 3π/2 gives 3 segments.
            val segments = ceil(abs(dTheta) / (PI / 2)).toInt().coerceAtLeast(1)
            val delta = dTheta / segments
            // Handle length of a cubic that approximates each piece; for 90° it is about 0.5523 of
            // the radius.
            val t = 4.0 / 3.0 * tan(delta / 4)
            var theta = theta1
            for (i in 0 until segments) {
                val cos1 = cos(theta); val sin1 = sin(theta)
                val cos2 = cos(theta + delta); val sin2 = sin(theta + delta)
                // e1 and e2 are the ellipse tangents at the piece's ends; p1 steps forward along
                // the first and p2 steps back along the second.
                val e1x = -rx * sin1; val e1y = ry * cos1
                val e2x = -rx * sin2; val e2y = ry * cos2
                val p1x = rx * cos1 + t * e1x; val p1y = ry * sin1 + t * e1y
                val p2x = rx * cos2 - t * e2x; val p2y = ry * sin2 - t * e2y
                val p3x = rx * cos2; val p3y = ry * sin2
                // Rotates by the arc angle and moves the point to the centre.
                fun tx(px: Double, py: Double) = (cosPhi * px - sinPhi * py + centerX).toFloat()
                fun ty(px: Double, py: Double) = (sinPhi * px + cosPhi * py + centerY).toFloat()
                // The last piece ends exactly at (x, y), which the caller also stores as the pen
                // position, so rounding does not drift.
                if (i == segments - 1) {
                    path.cubicTo(tx(p1x, p1y), ty(p1x, p1y), tx(p2x, p2y), ty(p2x, p2y), x, y)
                } else {
                    path.cubicTo(tx(p1x, p1y), ty(p1x, p1y), tx(p2x, p2y), ty(p2x, p2y), tx(p3x, p3y), ty(p3x, p3y))
                }
                theta += delta
            }
        }
    }
}
