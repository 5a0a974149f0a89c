/*
 * Checks the backend account-info host for one connected client. Every request that would need an
 * account server comes back empty, failed or declined. The host's user data and id token follow
 * whatever auth data the client sets on its protocol model. Each test instance connects its own
 * client and loads the plugin into that session before asking for the host of that session.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.JbaAuthDataModel
import com.jetbrains.rd.ide.model.JbaUserModel
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import guest.GuestClient
import host.loadPlugin
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendJbaInfoModelHostTest {
  /**
   * The nanoTime suffix gives each instance a distinct client name. Properties initialise in
   * textual order, so the plugin is loaded here before getInstance runs on the next line.
   */
  private val guest = GuestClient.connect("jba-guest-${System.nanoTime()}").also { loadPlugin(it.session) }
  private val host = BackendJbaInfoModelHost.getInstance(guest.session)

  @Test
  fun `the client logs no one in and offers no licence`() = runBlocking {
    assertNull(host.getServiceConfiguration().accountServerUrl)
    assertTrue(host.performLogin(LoginMode.BROWSER, null) is LoginResult.LoginFailed)
    // An unknown account gives an empty licence list for "IU", not a declined request.
    assertEquals(LicenseListResult.LicenseList(emptyList()), host.getAvailableLicenses("IU"))
    assertTrue(host.issueTrialLicense("IU", listOf("marketing")) is LicenseListResult.RequestDeclined)
    assertTrue(host.dryRunIssueTrialLicense("IU") is LicenseListResult.RequestDeclined)
    assertTrue(host.recordAgreementAcceptance("IU", "agreement", Version(1, 0)) is AgreementAcceptanceResult.Failure)
  }

  @Test
  fun `account data and id token follow what the client publishes`() {
    val lifetime = LifetimeDefinition()
    val seen = ArrayList<JBAData?>()
    // The first entry recorded is the value held when advising, null here, which is why the
    // expected list at the end starts with null.
    host.userData.advise(lifetime) { seen += it }
    assertNull(host.idToken.value)

    guest.protocol.jbaInfoModel.jbaAuthData.value = JbaAuthDataModel(JbaUserModel("7", "alice"), "token-7")
    assertEquals(JBAData("7", "alice"), host.userData.value)
    assertEquals("token-7", host.idToken.value)

    // A user of null with a token still present makes the user data null.
    guest.protocol.jbaInfoModel.jbaAuthData.value = JbaAuthDataModel(null, "token-8")
    assertNull(host.userData.value)
    guest.protocol.jbaInfoModel.jbaAuthData.value = null
    assertNull(host.idToken.value)
    // The trace is the initial null, then alice, then one null for each of the two publishes after
    // it, even though the second null repeats the first.
    assertEquals(listOf(null, JBAData("7", "alice"), null, null), seen)
    lifetime.terminate()
  }
}
