// Stand-in for the protocol's account model: the account data the client publishes, and the calls by which the back end asks the client about sign-in, licences and agreements.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.Property

data class JbaUserModel(val id: String, val loginName: String)

data class JbaAuthDataModel(val jbaUser: JbaUserModel?, val idToken: String?)

data class JbaServiceConfigurationModel(val accountServerUrl: String?)

enum class LoginModeModel { BROWSER, TOKEN }

data class LoginParams(val loginMode: LoginModeModel, val authProviderId: String?)

/** A logged-in user, or else the error. */
data class LoginResultModel(val jbaUser: JbaUserModel?, val errorMessage: String?)

data class GetLicensesParams(val productCode: String)

data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)

/** The licences, unless the request was declined. */
data class LicenseListResultModel(val licenses: List<String>, val declinedMessage: String?)

data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val acceptedVersion: String)

/** Recorded when there is no error. */
data class AgreementAcceptanceResultModel(val errorMessage: String?)

class JbaInfoModel {
  /** Published by the client; null: no account is logged in. */
  val jbaAuthData = Property<JbaAuthDataModel?>(null)
  // Answered by the client.
  val getServiceConfiguration = RdCall<Unit, JbaServiceConfigurationModel>()
  val performLogin = RdCall<LoginParams, LoginResultModel>()
  val getAvailableLicenses = RdCall<GetLicensesParams, LicenseListResultModel>()
  val issueTrialLicense = RdCall<IssueTrialLicenseParams, LicenseListResultModel>()
  val issueTrialLicenseDryRun = RdCall<GetLicensesParams, LicenseListResultModel>()
  val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, AgreementAcceptanceResultModel>()
}

val IProtocol.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension(JbaInfoModel::class) { JbaInfoModel() }
