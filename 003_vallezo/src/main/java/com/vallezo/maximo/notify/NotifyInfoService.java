/*
 * Web-service methods that report informer and Maximo details as strings. The getSystemLanguages
 * method filters the Maximo language list down to informer-supported codes and renders them as
 * XML. The getVersion and getServerInfo methods both consult the admin-mode manager held in the
 * static ad field, which is fetched lazily from the Maximo cache and shared by all instances.
 * Failures from the server calls are wrapped in NotifyFault.
 */
package com.vallezo.maximo.notify;

import com.vallezo.maximo.notify.util.InformerObjectSerializer;
import com.vallezo.maximo.notify.util.MaximoVersion;
import com.vallezo.maximo.notify.util.NotifyConstants;
import com.vallezo.maximo.notify.util.NotifyFault;
import com.vallezo.maximo.notify.util.NotifyUtil;
import com.vallezo.maximo.notify.xml.NotifyXMLUtils;
import com.vallezo.maximo.notify.xml.ServerInfo;
import com.vallezo.maximo.notify.xml.SupportedLanguage;
import com.vallezo.maximo.notify.xml.SupportedLanguages;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jws.WebMethod;
import javax.xml.bind.JAXBException;

import psdi.security.AdminModeManager;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class NotifyInfoService extends AppService {

	private static final long serialVersionUID = -8670010282633429773L;

	/**
	 * Stays null, and is looked up again on the next call, if the cache returns nothing.
	 */
	private static AdminModeManager ad = null;

	public NotifyInfoService() throws RemoteException {
		super();
	}

	public NotifyInfoService(MXServer mxServer) throws RemoteException {
		super(mxServer);
	}

	// Gets the Maximo languages that Informer supports, marking the base language
	@WebMethod(action = "getSystemLanguages", operationName = "getSystemLanguages")
	public String getSystemLanguages() throws NotifyFault {

		try {
			String baseLang = MXServer.getMXServer().getBaseLang();

			// Languages supported by Maximo (each String[] is {langCode, langName})
			String[][] langList = MXServer.getMXServer().getLanguageList();

			// Languages supported by Informer
			Collection<String> informerLangs = NotifyUtil.getLangCodes();

			List<SupportedLanguage> languages = new ArrayList<>();

			for (String[] langInfo : langList) {
				// Codes are upper-cased before the membership and base-language checks, so an
				// entry {"en", "English"} is matched as "EN".
				String langCode = langInfo[0].toUpperCase();
				if (informerLangs.contains(langCode)) {
					String langName = langInfo[1];
					// The base language gets true; every other entry gets null rather than false.
					Boolean isBaseLang = (baseLang.equals(langCode)) ? true : null;
					languages.add(new SupportedLanguage(langCode, langName, isBaseLang));
				}
			}

			SupportedLanguages sl = new SupportedLanguages();
			sl.setLanguages(languages);
			return NotifyXMLUtils.getLanguages(sl);

		} catch (RemoteException e) {
			NotifyConstants.INFORMER_LOGGER.error("An error occurred while getting languages.");
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		} catch (MXException e) {
			NotifyConstants.INFORMER_LOGGER.error("An error occurred while while getting languages.");
			NotifyConstants.INFORMER_LOGGER.error(e);
			throw new NotifyFault(e);
		}
	}

	/**
	 * Fails with fault code ADMIN_MODE while admin mode is pending or on for this instance;
	 * otherwise returns the fixed informer version string.
	 */
	@WebMethod(action = "getVersion", operationName = "getVersion")
	public String getVersion() throws NotifyFault {

		try {
			if (ad == null) {
				ad = (AdminModeManager) MXServer.getMXServer().getFromMaximoCache("ADMINMODE");
			}

			if (ad != null && (ad.isAdminModePendingThisInstance() || ad.isAdminModeOnThisInstance())) {
				NotifyFault nf = new NotifyFault("Admin mode is either pending or active.");
				nf.setFaultCodeAsString("ADMIN_MODE");
				throw nf;
			}
		} catch (RemoteException e) {
			throw new NotifyFault(e);
		}

		return "6.4.0";
	}

	/**
	 * Unlike getVersion, admin mode does not fail this call; it only sets the status to ADMIN_MODE
	 * instead of ACTIVE. The instance id comes from the INFORMERINSTID variable.
	 */
	@WebMethod(action = "getServerInfo", operationName = "getServerInfo")
	public String getServerInfo() throws NotifyFault {

		try {
			if (ad == null) {
				ad = (AdminModeManager) MXServer.getMXServer().getFromMaximoCache("ADMINMODE");
			}

			MaxVarServiceRemote mvs = (MaxVarServiceRemote) MXServer.getMXServer().lookup("MAXVARS");
			String instanceID = mvs.getString("INFORMERINSTID", null);

			ServerInfo si = new ServerInfo("6.4.0", instanceID);

			try {
				// Joined as major.minor.modLevel.patch; any exception while reading it sets the
				// version to UNKNOWN instead of failing the call.
				String maximoVersion = MaximoVersion.Companion.getSystemVersion().majorVersion + "."
						+ MaximoVersion.Companion.getSystemVersion().minorVersion + "."
						+ MaximoVersion.Companion.getSystemVersion().modLevel + "."
						+ MaximoVersion.Companion.getSystemVersion().patch;

				si.setMaximoVersion(maximoVersion);
			} catch (Exception e) {
				si.setMaximoVersion("UNKNOWN");
			}

			if (ad != null && (ad.isAdminModePendingThisInstance() || ad.isAdminModeOnThisInstance())) {
				si.setStatus("ADMIN_MODE");
			} else {
				si.setStatus("ACTIVE");
			}

			// Serialized with the pretty-print option; JAXB errors become an informer jaxberror
			// fault carrying "Session" and the exception message.
			return InformerObjectSerializer.getInstance().serialize(si, InformerObjectSerializer.MARSHAL_PPRINT);

		} catch (JAXBException e) {
			final String[] args = { "Session", e.getMessage() };
			throw new NotifyFault(new MXApplicationException("informer", "jaxberror", args));
		} catch (RemoteException e) {
			throw new NotifyFault(e);
		} catch (MXException e) {
			throw new NotifyFault(e);
		}
	}
}
