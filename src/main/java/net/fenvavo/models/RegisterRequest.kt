/*
 * Body of registerUser; PasswordRegisterActivity sets only email and userId.
 */
package net.fenvavo.models

data class RegisterRequest(
        var name: String? = null,
        var email: String? = null,
        var userId: String? = null,
        var userName: String? = null
)
