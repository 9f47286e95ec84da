// Stand-in for the SDK's hidden-string table, which is not part of this source. Each id gives an
// opaque token made from the id itself, never readable text.
package A5

object a_2 {
    fun a(id: Long): String = "#" + java.lang.Long.toHexString(id)
}
