/*
 * Moves the app's stored settings to and from one JSON document. Export walks the stored provider
 * map, copies each provider's application, attribute-mapping and group-mapping sections with the
 * key prefix stripped, then adds the sign-in and domain-mapping sections built constant by
 * constant. Import accepts either an array of providers or one top-level OAuth Configuration,
 * clears the store, writes each provider back with the prefix restored and rebuilds the provider
 * map and list. It then resets sign-in and domain-mapping settings to defaults and overlays the
 * file's values, with the stored value types deciding how each constant is read and written.
 */
package com.lanvirio.oauth.jira;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.lanvirio.oauth.MoOAuthPluginException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exports app settings to a JSON document and imports one back. Stored keys carry the
 * "lanvirio.oauth." prefix, while keys in the file do not.
 */
public class MoOAuthPluginConfigurationsHandler {
	
	private static Log LOGGER = LogFactory.getLog(MoOAuthPluginConfigurationsHandler.class);
	
	/**
	 * The store that export reads from and that import clears and refills.
	 */
	private MoOAuthSettings settings;
	/**
	 * Used only by import, to write default sign-in and domain-mapping settings before the file's
	 * own values are applied.
	 */
	private MoOAuthPluginHandler pluginHandler;

	public MoOAuthPluginConfigurationsHandler(MoOAuthSettings settings, MoOAuthPluginHandler pluginHandler) {
		this.settings = settings;
		this.pluginHandler = pluginHandler;
	}

	/**
	 * putOpt leaves out the plugin name or version when the stored value is null.
	 */
	public String generateConfigurationsJson() throws JSONException {
		LOGGER.debug("Generating configurations JSON string ");
		JSONObject config = new JSONObject();

		config.putOpt("PLUGIN_NAME", settings.getPluginName());
		config.putOpt("PLUGIN_VERSION", settings.getPluginVersion());

		HashMap<String, String> idpMap = settings.getIdpMap();

		// Each provider becomes one object appended to Identity Providers, which append creates on
		// the first call. With an empty map the key is missing entirely, and
		// importPluginConfigurations then reads such a file as the old single-provider format.
		// HashMap iteration gives no fixed order, so the array order may differ between exports.
		for (String idpID : idpMap.keySet()) {
			JSONObject idpConfig = new JSONObject();

			// IDP ID and name
			idpConfig.put("ID", idpID);
			// The display name is the map's value for this ID.
			idpConfig.put("Name", idpMap.get(idpID));

			// Application Configuration
			idpConfig.putOpt("Application Configuration", changeKeyNames(settings.getIdpConfig(idpID)));
			// Attribute Mapping
			idpConfig.putOpt("Attribute Mapping", changeKeyNames(settings.getAttributeMappingConfig(idpID)));
			// Group Mapping
			idpConfig.putOpt("Group Mapping", changeKeyNames(settings.getGroupMappingConfig(idpID)));

			config.append("Identity Providers", idpConfig);
		}
		// SignIn Settings
		exportSignOnSettings(config);
		// Domain mapping Settings
		exportDomainMappingSettings(config);
		
		// Indents nested values by two spaces, so the file stays readable for manual editing.
		return config.toString(2);
	}
	
	/**
	 * Removes every "lanvirio.oauth." occurrence, e.g. "lanvirio.oauth.CLIENT_ID" becomes
	 * "CLIENT_ID". restoreKeyNames reverses this by prepending, so the two must change together.
	 */
	private JSONObject changeKeyNames(JSONObject oldObj) {
	    // A section that is not stored stays null, so putOpt leaves it out of the export
	    if (oldObj == null) {
	        return null;
	    }
	    JSONObject newObj = new JSONObject();
	    Iterator<String> keys = oldObj.keys();
	    while (keys.hasNext()) {
	        String oldKey = keys.next();
	        // A key lacking the prefix, say "FOO", is exported as "FOO" but imported as
	        // "lanvirio.oauth.FOO", so only prefixed keys survive a round trip unchanged.
	        String newKey = oldKey.replace("lanvirio.oauth.", "");
	        newObj.put(newKey, oldObj.get(oldKey));
	    }
	    return newObj;
	}
	
	/**
	 * A JSONException partway through drops the whole Sign In Settings section, while the rest of
	 * the export still completes.
	 */
	private void exportSignOnSettings(JSONObject config) {
		LOGGER.debug("Inserting Sign in settings configuration.");

		JSONObject signInSettings = new JSONObject();
		try {
			// The constant's string form is the key in the file and getKey() is the key in the
			// store; importSignInSettings walks the same constants, so the names match on import.
			for (MoOAuthPluginConstants.SignInSettings constant : MoOAuthPluginConstants.SignInSettings.values()) {
					exportConfig(signInSettings, String.valueOf(constant), constant.getKey());
			}
			config.putOpt("Sign In Settings", signInSettings);
		} catch (JSONException e) {
			LOGGER.error("Error occurred while inserting Sign in settings configuration in JSON ", e);
		}
	}
	
	/**
	 * Same pattern as exportSignOnSettings, for the domain-mapping constants and section.
	 */
	private void exportDomainMappingSettings(JSONObject config) {
		LOGGER.debug("Inserting Domain Mapping Settings configuration.");

		JSONObject domainMappingSettings = new JSONObject();
		try {
			for (MoOAuthPluginConstants.DomainMappingSettings constant : MoOAuthPluginConstants.DomainMappingSettings.values()) {
                exportConfig(domainMappingSettings, String.valueOf(constant), constant.getKey());
			}
			config.putOpt("Domain Mapping Configurations", domainMappingSettings);
		} catch (JSONException e) {
			LOGGER.error("Error occurred while inserting Domain Mapping settings configuration in JSON ", e);
		}
	}
	
	/**
	 * Chooses the JSON shape from the type of the value currently stored under constantKey:
	 * Boolean gives true or false, List gives an array, HashMap gives a nested object, and
	 * anything else, null included, is written as a string. saveConfig makes the same type check
	 * on import, so the stored type governs both directions.
	 */
	public void exportConfig(JSONObject jsonObject, String constantName, String constantKey) {
		if (settings.getPluginSettings().get(constantKey) instanceof Boolean) {
			jsonObject.putOpt(constantName, BooleanUtils
					.toBooleanDefaultIfNull((Boolean) settings.getPluginSettings().get(constantKey), false));
		} else if (settings.getPluginSettings().get(constantKey) instanceof List) {
			// An empty list never calls append, so that constant is absent from the file rather
			// than an empty array; on import saveConfig stores an empty list for it anyway.
			List<String> list = null;
			if(constantName == "DEFAULT_GROUPS" ) {
				list = (List<String>) settings.getDefaultGroups();
			} else {
				list = (List<String>) settings.getPluginSettings().get(constantKey);
			}
			for (String listItem : list) {
				jsonObject.append(constantName, listItem);
			}
		} else if (settings.getPluginSettings().get(constantKey) instanceof HashMap) {
			// putOpt skips map entries whose value is null, and an empty map still produces an
			// empty object.
			JSONObject jsonObjectForHashMap = new JSONObject();
			HashMap<String, String> hashMap = (HashMap<String, String>) settings.getPluginSettings().get(constantKey);
			if(hashMap != null) {
				for(String key : hashMap.keySet()) {
					jsonObjectForHashMap.putOpt(key, hashMap.get(key));
				}
			}
			
			jsonObject.putOpt(constantName, jsonObjectForHashMap);
		} else {
			// A null or whitespace-only value becomes "", while "abc " keeps its trailing space
			// here and is trimmed only on import.
			jsonObject.putOpt(constantName,
					StringUtils.defaultIfBlank((String) settings.getPluginSettings().get(constantKey), ""));
		}

	}

	/**
	 * Reads the whole file, as UTF-8, into one string before parsing.
	 */
	public void importConfigurations(File configFile)
			throws IOException, JSONException, MoOAuthPluginException {

		LOGGER.debug("Importing app's configuration from config file");
		String pluginConfigurations;
		// The stream is closed before parsing starts, and also when reading fails; the IOException
		// then reaches the caller.
		try (FileInputStream inputStream = new FileInputStream(configFile)) {
			pluginConfigurations = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		}
		importPluginConfigurations(pluginConfigurations);

	}

	/**
	 * Throws JSONException when the text is not a JSON object or a provider lacks ID or Name, and
	 * MoOAuthPluginException when an application section is missing or empty.
	 */
	public void importPluginConfigurations(String pluginConfigurationsJson) throws JSONException, MoOAuthPluginException {
		LOGGER.debug("Importing app Configurations in JSON Object ");

		JSONObject pluginConfigObj = new JSONObject(pluginConfigurationsJson);
		
		// optJSONArray gives null when the key is missing or is not an array; that case, like an
		// empty array, takes the old-format branch.
		JSONArray identityProviders = pluginConfigObj.optJSONArray("Identity Providers");
	
		HashMap<String, String> idpMap =null;
		ArrayList<String> idpList = null;
		if (identityProviders != null && identityProviders.length() >= 1) {
			
			LOGGER.debug("New Configuration file");
			// Every provider is checked before the settings are cleared, so a rejected file leaves
			// the previous settings as they were.
			for (int i = 0; i < identityProviders.length(); i++) {
				// The results of get("ID") and get("Name") are discarded; the calls exist so a
				// missing key throws JSONException here, before anything is cleared.
				JSONObject idpConfig = (JSONObject) identityProviders.get(i);
				idpConfig.get("ID");
				idpConfig.get("Name");
				JSONObject oauthConfig = idpConfig.optJSONObject("Application Configuration");
				if (oauthConfig == null || oauthConfig.length() == 0) {
					throw new MoOAuthPluginException(MoOAuthPluginException.PluginErrorCode.SAVING_DETAILS, "No Application Found. Please upload correct file", new Throwable());
				}
			}
			settings.clearPluginSettings();
			for(int i=0;i<identityProviders.length();i++) {
		
				JSONObject idpConfig = (JSONObject) identityProviders.get(i);
				LOGGER.debug("idpConfig : " + idpConfig);
				// toString() also accepts an ID stored as a number, e.g. 7 becomes "7".
				String idpID = idpConfig.get("ID").toString();
				
				String idpName = idpConfig.get("Name").toString();
				
				JSONObject oauthConfig = restoreKeyNames(idpConfig.optJSONObject("Application Configuration"));
				if (oauthConfig != null && oauthConfig.length() != 0) {
					
					settings.setIdpConfig(oauthConfig, idpID);
				} else {
					LOGGER.debug("Application Configuration - not found in config file");
					throw new MoOAuthPluginException(MoOAuthPluginException.PluginErrorCode.SAVING_DETAILS, "No Application Found. Please upload correct file", new Throwable());
				}
				
				// Attribute and group mappings are optional; a missing or empty section leaves
				// that provider without one.
				JSONObject attributeMapping = restoreKeyNames(idpConfig.optJSONObject("Attribute Mapping"));
				if (attributeMapping != null && attributeMapping.length() != 0) {
					
					settings.setAttributeMappingConfig(attributeMapping, idpID);
				}

				JSONObject groupMapping = restoreKeyNames(idpConfig.optJSONObject("Group Mapping"));
				if (groupMapping != null && groupMapping.length() != 0) {
					
					settings.setGroupMappingConfig(groupMapping, idpID);
				}
				
				// The map and list are read back from settings on each pass and written back at
				// its end; a repeated ID is listed only once and the map keeps the last name given
				// for it.
				idpMap = settings.getIdpMap();
				idpList = settings.getIdPList();
				if(!idpList.contains(idpID)) {
					idpList.add(idpID);
				}
				idpMap.put(idpID, idpName);
				
				settings.setIdpMap(idpMap);
				settings.setIdPList(idpList);
			}
		}
		else {
			LOGGER.debug("Old Configuration file");
			// An old file holds one application, so each import gives it a fresh random ID;
			// importing the same old file twice yields two different IDs.
			String idpID = UUID.randomUUID().toString();
			String idpName = "IDP";
			
			JSONObject oauthConfig = restoreKeyNames(pluginConfigObj.optJSONObject("OAuth Configuration"));
			
			if (oauthConfig != null && oauthConfig.length() != 0) {
				
				// Cleared only after the section is found, so a rejected old-format file also
				// leaves the current settings untouched.
				settings.clearPluginSettings();
				LOGGER.debug("Cleared Previous settings");
				// The key already has its prefix from restoreKeyNames. The "IDP" default stays
				// when the file names no app.
				idpName = StringUtils.defaultIfBlank(oauthConfig.optString("lanvirio.oauth.DEFAULT_APP_NAME"), idpName);
				settings.setIdpConfig(oauthConfig, idpID);
			} else {
				LOGGER.debug("OAuth Configuration - not found in config file");
				throw new MoOAuthPluginException(MoOAuthPluginException.PluginErrorCode.SAVING_DETAILS, "No Application Found. Please upload correct file", new Throwable());
			}
			
			JSONObject attributeMapping = restoreKeyNames(pluginConfigObj.optJSONObject("Attribute Mapping"));
			if (attributeMapping != null && attributeMapping.length() != 0) {
				
				settings.setAttributeMappingConfig(attributeMapping, idpID);
			}

			JSONObject groupMapping = restoreKeyNames(pluginConfigObj.optJSONObject("Group Mapping"));
			if (groupMapping != null && groupMapping.length() != 0) {
				
				settings.setGroupMappingConfig(groupMapping, idpID);
			}
			
			// New map and list, so after an old-format import the single provider is the only one
			// listed.
			idpMap = new HashMap<String, String>();
			idpList = new ArrayList<String>();
			idpList.add(idpID);
			idpMap.put(idpID, idpName);
			
			settings.setIdpMap(idpMap);
			settings.setIdPList(idpList);
		}
		
		// Default sign in settings
		pluginHandler.saveDefaultSignInSettings();
		// Sign in settings configurations
		JSONObject signInSettings = pluginConfigObj.optJSONObject("Sign In Settings");
		// The defaults written just above stay only if this section is missing or empty. Otherwise
		// every sign-in constant is overwritten from the file, so one absent from a non-empty
		// section becomes false, an empty list or map, or "" rather than its default.
		if (signInSettings != null && signInSettings.length() != 0) {
			LOGGER.debug("Saving signInSettings : " + signInSettings);
			importSignInSettings(signInSettings);
		}
		// Domain Mapping Settings
		pluginHandler.saveDefaultDomainMappingSettings();
		// Domain mapping settings configurations
		JSONObject domainMappingSettings = pluginConfigObj.optJSONObject("Domain Mapping Configurations");
		// Same rule for domain mapping: defaults survive only when the whole section is missing or
		// empty.
		if (domainMappingSettings != null && domainMappingSettings.length() != 0) {
			LOGGER.debug("Saving domainMappingSettings");
			importDomainMappingSettings(domainMappingSettings);
		}
		
	}
	
	/**
	 * Inverse of changeKeyNames, e.g. "CLIENT_ID" becomes "lanvirio.oauth.CLIENT_ID".
	 */
	private JSONObject restoreKeyNames(JSONObject oldObj) {
	    // Missing sections stay null so callers can skip or reject them
	    if (oldObj == null) {
	        return null;
	    }
	    JSONObject newObj = new JSONObject();
	    Iterator<String> keys = oldObj.keys();
	    while (keys.hasNext()) {
	        String oldKey = keys.next();
	        // Always prepends, even to a key that already has the prefix, e.g. "lanvirio.oauth.X"
	        // becomes "lanvirio.oauth.lanvirio.oauth.X".
	        String newKey = "lanvirio.oauth." + oldKey;
	        newObj.put(newKey, oldObj.get(oldKey));
	    }
	    return newObj;
	}

	

	/**
	 * Walks the known constants rather than the file's keys, so unknown keys in the file are
	 * ignored.
	 */
	private void importSignInSettings(JSONObject signInSettingsObj) throws JSONException {
		LOGGER.debug("importSignInSettings called ");

		for (MoOAuthPluginConstants.SignInSettings constant : MoOAuthPluginConstants.SignInSettings.values()) {
				saveConfig(signInSettingsObj, String.valueOf(constant), constant.getKey());
		}
	}
	
	private void importDomainMappingSettings(JSONObject domainMappingSettingsObj) throws JSONException {
		LOGGER.debug("importDomainMappingSettings called ");

		for (MoOAuthPluginConstants.DomainMappingSettings constant : MoOAuthPluginConstants.DomainMappingSettings.values()) {
				// constant.toString() gives the same name that String.valueOf gave on export.
				saveConfig(domainMappingSettingsObj, constant.toString(), constant.getKey());
		}
	}
	
	/**
	 * The type checks read the value already stored, which importPluginConfigurations has just
	 * reset to defaults, so the default's type decides how the file value is parsed.
	 */
	private void saveConfig(JSONObject jsonObject, String constantName, String constantKey) {
		if (settings.getPluginSettings().get(constantKey) instanceof Boolean) {
			// optBoolean gives false when the key is missing or not a boolean, and the result is
			// stored as the text "true" or "false", not as a Boolean.
			settings.getPluginSettings().put(constantKey, BooleanUtils.toString(jsonObject.optBoolean(constantName),
					"true", "false", "false"));
		} else if (settings.getPluginSettings().get(constantKey) instanceof List) {
			List<String> list = new ArrayList<String>();
			// A missing or non-array entry leaves the list empty, and that empty list still
			// replaces the stored one.
			JSONArray jsonArray = jsonObject.optJSONArray(constantName);
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(jsonArray.getString(i));
				}
			}
			settings.getPluginSettings().put(constantKey, list);
		} else if (settings.getPluginSettings().get(constantKey) instanceof HashMap) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			
			// A missing or non-object entry stores an empty map, replacing the default.
			JSONObject jsonObjectForHashMap = jsonObject.optJSONObject(constantName);
			if(jsonObjectForHashMap != null) {
				Iterator<String> iterator = jsonObjectForHashMap.keys();
				while(iterator.hasNext()) {
					String key = iterator.next();
					hashMap.put(key, jsonObjectForHashMap.getString(key));
				}
				
			}
			settings.getPluginSettings().put(constantKey, hashMap);
		} else {
			// optString gives "" for a missing key, and the value is trimmed, e.g. "  abc " is
			// stored as "abc" and "   " as "".
			settings.getPluginSettings().put(constantKey,
					StringUtils.trimToEmpty(StringUtils.defaultIfBlank(jsonObject.optString(constantName), "")));
		}
	}
}
