package ai.quasafen.image.data

/**
 * Equality, hashCode and copy() cover all six fields, so two instances differ if any one value
 * differs.
 */
data class UserInfo(
    val id: String,
    val nickname: String,
    val phone: String,
    val balance: Int,
    val generationCount: Int,
    val referralCode: String?,
)
