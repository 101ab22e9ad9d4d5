/*
 * Immutable ticket record that carries a nullable date, open and completed flags, and a nested
 * list of actions.
 */
package su.synorix.els.lk.data

/**
 * Type, subtype and state each keep both an id and a name.
 */
data class SupportTicket(
    val id: Int,
    val clientId: Int,
    val date: String?,
    val description: String,
    val typeId: Int,
    val typeName: String,
    val subtypeId: Int,
    val subtypeName: String,
    val stateId: Int,
    val stateName: String,
    val priorityId: Int,
    val isOpen: Boolean,
    val isCompleted: Boolean,
    val actions: List<SupportAction>
)
