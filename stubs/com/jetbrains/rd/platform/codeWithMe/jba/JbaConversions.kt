// Stand-in for the platform's account conversions: protocol models to the IDE's account types and back.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LoginModeModel
import com.jetbrains.rd.ide.model.LoginResultModel

fun JbaUserModel.fromModel() = JBAccountInfoService.JBAData(id, loginName)

fun JbaServiceConfigurationModel.fromModel() = JBAccountInfoService.JbaServiceConfiguration(accountServerUrl)

fun JBAccountInfoService.LoginMode.toModel() = LoginModeModel.valueOf(name)

fun LoginResultModel.fromModel(): LoginResult =
  jbaUser?.let { LoginResult.LoginSuccessful(it.fromModel()) } ?: LoginResult.LoginFailed(errorMessage.orEmpty())

fun LicenseListResultModel.fromModel(): LicenseListResult =
  declinedMessage?.let { LicenseListResult.RequestDeclined(it) } ?: LicenseListResult.LicenseList(licenses)

fun AgreementAcceptanceResultModel.fromModel(): AgreementAcceptanceResult =
  errorMessage?.let { AgreementAcceptanceResult.Failure(it) } ?: AgreementAcceptanceResult.Success
