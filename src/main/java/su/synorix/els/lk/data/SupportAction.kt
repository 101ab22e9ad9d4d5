/*
 * Holds one action record, where only date may be null and all other fields are required.
 */
package su.synorix.els.lk.data

data class SupportAction(
    val id: Int,
    val date: String?,
    val description: String,
    val ownerId: Int,
    val typeId: Int,
    val typeName: String
)
