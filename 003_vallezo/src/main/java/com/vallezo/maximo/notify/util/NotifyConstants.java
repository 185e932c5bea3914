/*
 * Holds the shared constants of the notify code: product information, the XML messaging namespace,
 * server variable names, status strings, session and command response markers, and one logger per
 * area. Each logger is resolved once at class load and falls back to a general logger when its
 * named logger is missing. The TRUE and FALSE strings start as "1" and "0" and may be replaced
 * from server properties by the static block, which the JVM runs before any outside code reads
 * them.
 */
package com.vallezo.maximo.notify.util;

import org.jdom.Namespace;

import psdi.server.MXServer;
import psdi.util.logging.FixedLoggers;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class NotifyConstants {
	
	/**
	 * General project information
	 */
	public static final String VERSION = "6.4.0";
	public static final String RELEASE_NAME = "Index";
	public static final String PRODUCT_NAME = "Example Mobile Informer";
	
	/**
	 * Namespace for XML messaging
	 */
	public static final String NS = "http://www.vendor.example/maximo/notify";
	public static final String NS_PREFIX = "is";
	/**
	 * Combines NS_PREFIX and NS into a single jdom Namespace object.
	 */
	public static final Namespace NAMESPACE = Namespace.getNamespace(NS_PREFIX,NS);
	
	/**
	 * Properties
	 */
	public static final String INSTANCE_ID_VARNAME = "INFORMERINSTID";
	public static final String DBC_ID_VARNAME = "ISINF";
	
	public static final String SERVER_STATUS_ADMIN_MODE = "ADMIN_MODE";
	public static final String SERVER_STATUS_ACTIVE = "ACTIVE";
	
	/**
	 * Each logger calls getLogger twice, once to test for null and once to use the result; a null
	 * result falls back to the application logger.
	 */
	public static final MXLogger INFORMER_LOGGER = (MXLoggerFactory.getLogger("maximo.informer") != null? MXLoggerFactory.getLogger("maximo.informer"): FixedLoggers.APPLOGGER);
	public static final MXLogger INFORMER_COMMAND_LOGGER = (MXLoggerFactory.getLogger("maximo.informer.command") != null? MXLoggerFactory.getLogger("maximo.informer.command"): FixedLoggers.APPLOGGER);
	public static final MXLogger INFORMER_NRQP_LOGGER = (MXLoggerFactory.getLogger("maximo.informer.nrqp") != null? MXLoggerFactory.getLogger("maximo.informer.nrqp"): FixedLoggers.APPLOGGER);
	public static final MXLogger INFORMER_NRQP_XML_LOGGER = (MXLoggerFactory.getLogger("maximo.informer.nrqp.xml") != null? MXLoggerFactory.getLogger("maximo.informer.nrqp.xml"): FixedLoggers.APPLOGGER);
	public static final MXLogger INFORMER_CRQP_LOGGER = (MXLoggerFactory.getLogger("maximo.informer.crqp") != null? MXLoggerFactory.getLogger("maximo.informer.crqp"): FixedLoggers.APPLOGGER);
	public static final MXLogger INFORMER_PUSH_LOGGER = (MXLoggerFactory.getLogger("maximo.informer.prqp") != null? MXLoggerFactory.getLogger("maximo.informer.prqp"): FixedLoggers.APPLOGGER);
	/**
	 * Unlike the others, this one falls back to INFORMER_LOGGER, which is already set because
	 * static fields initialize in textual order.
	 */
	public static final MXLogger INFORMER_SPECIAL_LOGGER = (MXLoggerFactory.getLogger("maximo.informer.special") != null? MXLoggerFactory.getLogger("maximo.informer.special"): INFORMER_LOGGER);
	public static final MXLogger INFORMER_CLASSES_LOGGER = (MXLoggerFactory.getLogger("maximo.informer.classes") != null? MXLoggerFactory.getLogger("maximo.informer.classes"): FixedLoggers.APPLOGGER);
	
	public static final String MESSAGE_GROUP = "informer";
	
	public static final String INVALID_SESSION_RESPONSE = "[informer:invalidSession]";
	public static final String UNAUTHORIZED_SESSION_RESPONSE = "[informer:unauthorizedSession]";
	public static final String COMMAND_EXECUTING_RESPONSE = "[informer:commandStillExecuting]";
	public static final String CATALOG_DEVICE_INVALID = "[informer:newCatalogBaselineRequired]";
	
	/**
	 * Not final, so the compiler does not inline them; readers see whatever value the static block
	 * leaves.
	 */
	public static String TRUE = "1";
	public static String FALSE = "0";
	
	static{
		// A property replaces its default only when non-blank, so a value of "  " keeps "1"; any
		// Throwable, for example when the server object is unavailable, is swallowed and leaves
		// both defaults in place.
		try{
			String val = MXServer.getMXServer().getProperty("informer.true.value");
			if(val != null && val.trim().length() > 0)
				TRUE = val;
			val = MXServer.getMXServer().getProperty("informer.false.value");
			if(val != null && val.trim().length() > 0)
				FALSE = val;
		}
		catch(Throwable t){
			
		}
	}
	
	public static String getVersion(){
		// Delegates to NotifyUtil instead of returning the VERSION field.
		return NotifyUtil.getVersion();
	}
	
	public static String getRelease(){
		return NotifyUtil.getRelease();
	}
}
