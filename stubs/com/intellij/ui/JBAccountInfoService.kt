// Stand-in for the IDE's account service types: account data, the sign-in service's configuration, login modes and the results of login, licence and agreement requests.
package com.intellij.ui

interface JBAccountInfoService {
  data class JBAData(val id: String, val loginName: String)

  data class JbaServiceConfiguration(val accountServerUrl: String?)

  enum class LoginMode { BROWSER, TOKEN }

  sealed class LoginResult {
    data class LoginSuccessful(val jbaUser: JBAData) : LoginResult()
    data class LoginFailed(val errorMessage: String) : LoginResult()
  }

  sealed class LicenseListResult {
    data class LicenseList(val licenses: List<String>) : LicenseListResult()
    data class RequestDeclined(val message: String) : LicenseListResult()
  }

  sealed class AgreementAcceptanceResult {
    data object Success : AgreementAcceptanceResult()
    data class Failure(val errorMessage: String) : AgreementAcceptanceResult()
  }
}
