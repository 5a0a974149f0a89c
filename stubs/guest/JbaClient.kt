// Stand-in for the guest client's account and licence services: sign-in and licence servers are not rebuilt, so it logs no one in, offers no licence and refuses trials and agreement acceptances, always.
package guest

import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaServiceConfigurationModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LoginResultModel
import com.jetbrains.rd.ide.model.jbaInfoModel

class JbaClient(client: GuestClient) {
  private val refused = "No account or licence service is available here"

  init {
    val model = client.protocol.jbaInfoModel
    model.getServiceConfiguration.set { _, _ -> JbaServiceConfigurationModel(null) }
    model.performLogin.set { _, _ -> LoginResultModel(null, refused) }
    model.getAvailableLicenses.set { _, _ -> LicenseListResultModel(emptyList(), null) }
    model.issueTrialLicense.set { _, _ -> LicenseListResultModel(emptyList(), refused) }
    model.issueTrialLicenseDryRun.set { _, _ -> LicenseListResultModel(emptyList(), refused) }
    model.recordAgreementAcceptance.set { _, _ -> AgreementAcceptanceResultModel(refused) }
  }
}
