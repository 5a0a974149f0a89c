/*
 * Gives backend code the JetBrains Account data and operations for one client session by
 * forwarding them over that session's protocol model. Two reactive views are derived from the
 * model's auth data property. Each suspend method converts its arguments to model parameters,
 * awaits the remote call and converts the reply back with fromModel.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {
  companion object {
    /**
     * There is one instance per session, fetched as a service of that session.
     */
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = session.service<BackendJbaInfoModelHost>()
  }

  /**
   * The model is read from the session's protocol on every call rather than cached.
   */
  private fun getJbaInfoModel(): JbaInfoModel {
    return session.protocol.jbaInfoModel
  }

  /**
   * The value is null when there is no auth data or the auth data has no user. It is recomputed
   * whenever jbaAuthData changes.
   */
  val userData: IPropertyView<JBAccountInfoService.JBAData?> = getJbaInfoModel().jbaAuthData.map {
    if (it == null) return@map null

    return@map it.jbaUser?.fromModel()
  }

  /**
   * The token is null whenever the auth data is null.
   */
  val idToken: IPropertyView<String?> = getJbaInfoModel().jbaAuthData.map {
    return@map it?.idToken
  }

  suspend fun getServiceConfiguration(): JBAccountInfoService.JbaServiceConfiguration {
    return getJbaInfoModel().getServiceConfiguration.startSuspending(Unit).fromModel()
  }

  suspend fun performLogin(loginMode: JBAccountInfoService.LoginMode, authProviderId: String?): JBAccountInfoService.LoginResult {
    return getJbaInfoModel().performLogin.startSuspending(LoginParams(loginMode.toModel(), authProviderId)).fromModel()
  }

  suspend fun getAvailableLicenses(productCode: String): JBAccountInfoService.LicenseListResult {
    return getJbaInfoModel().getAvailableLicenses.startSuspending(GetLicensesParams(productCode)).fromModel()
  }

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): JBAccountInfoService.LicenseListResult {
    return getJbaInfoModel().issueTrialLicense.startSuspending(IssueTrialLicenseParams(consentOptions, productCode)).fromModel()
  }

  suspend fun dryRunIssueTrialLicense(productCode: String): JBAccountInfoService.LicenseListResult {
    // The dry run reuses the license-list parameter type, so it sends only the product code and no
    // consent options.
    return getJbaInfoModel().issueTrialLicenseDryRun.startSuspending(GetLicensesParams(productCode)).fromModel()
  }

  suspend fun recordAgreementAcceptance(productCode: String, documentName: String, acceptedVersion: Version): JBAccountInfoService.AgreementAcceptanceResult {
    // The accepted version is sent as its toString form.
    return getJbaInfoModel().recordAgreementAcceptance.startSuspending(RecordAgreementAcceptanceParams(productCode, documentName, acceptedVersion.toString())).fromModel()
  }

}
