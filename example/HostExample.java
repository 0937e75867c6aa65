/*
 * Example: the host's part, and no more. It loads the four configurations from the configuration
 * folder and prints a few values of each, as the identity provider and the XUA client do, then
 * calls both reloaders as the configuration reload service does. Start the identity-provider
 * stand-in on port 8081 first (README), so that both reloaders succeed.
 */
import com.lanbelor.cfg.reload.CfgReloader;
import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.lanbelor.xua.configuration.client.ClientXUAConfigurationReloader;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.lanbelor.xua.configuration.server.ServerXUAConfigurationReloader;
import com.lanbelor.xua.configuration.server.XUAPLUSPLUSConf;

public class HostExample {

	public static void main(String[] args) throws Exception {
		WSTrustConfigurationContainer idp = ClientXUAConfiguration.getInstance().getConfigurationFor("SPIRIT_IDP");
		System.out.println("SPIRIT_IDP STS url: " + idp.getSts_url());
		System.out.println("SPIRIT_IDP certificate: " + idp.getCertificate().getSubjectX500Principal());
		System.out.println("SPIRIT_POLICY_REPOSITORY uri: " + ClientPolicyRepositoryConfiguration.getInstance()
				.getConfigurationFor("SPIRIT_POLICY_REPOSITORY").getUri());

		ServerXUAConfiguration server = ServerXUAConfiguration.getInstance();
		System.out.println("Issuer uri: " + server.getIssue_uri());
		System.out.println("Assertion lifetime: " + server.getAssertion_lifetime() + " minutes");

		XUAPLUSPLUSConf xua = XUAPLUSPLUSConf.getInstance();
		System.out.println("XUA++ xspasubject=" + xua.isXspaSubject() + " xspaorganization=" + xua.isXspaorganization()
				+ " xspaorgid=" + xua.isXspaorgid() + " xspapou=" + xua.isXspapou() + " xsparole=" + xua.isXsparole()
				+ " subjectrole=" + xua.isSubjectrole() + " npi=" + xua.isNpi() + " authzconsent=" + xua.isAuthzconsent()
				+ " patid=" + xua.isPatid() + " xuapou=" + xua.isXuapou() + " pou2011=" + xua.getOldPurposeOfUseNHIN2011());

		for (CfgReloader reloader : new CfgReloader[] {new ClientXUAConfigurationReloader(), new ServerXUAConfigurationReloader()}) {
			System.out.println(reloader.getName() + " reload: " + reloader.cfgReload());
		}
	}
}
